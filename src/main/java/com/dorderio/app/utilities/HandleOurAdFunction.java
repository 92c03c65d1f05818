/*
 * Hands an OurAd to UtilsKt.handleOurAd via Function1 and returns the result. A non-OurAd argument
 * throws ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.OurAd;

import kotlin.jvm.functions.Function1;

public final class HandleOurAdFunction implements Function1 {
    public HandleOurAdFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.handleOurAd((OurAd) arg);
    }

    public HandleOurAdFunction(int i) {
    }
}
