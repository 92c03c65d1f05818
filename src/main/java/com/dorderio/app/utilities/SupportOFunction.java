/*
 * Kotlin function that casts its argument to a String and returns SupportKt.processSupportText's
 * result for it.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

public final class SupportOFunction implements Function1 {
    public SupportOFunction() {
    }

    public SupportOFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SupportKt.processSupportText((String) arg);
    }
}
