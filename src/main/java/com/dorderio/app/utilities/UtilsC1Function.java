/*
 * Kotlin function that casts its argument to an OurAd and returns UtilsKt.handleOurAd's result for
 * that ad.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.OurAd;

import kotlin.jvm.functions.Function1;

public final class UtilsC1Function implements Function1 {
    public UtilsC1Function() {
    }

    public UtilsC1Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.handleOurAd((OurAd) arg);
    }
}
