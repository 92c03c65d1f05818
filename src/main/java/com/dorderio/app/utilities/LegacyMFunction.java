/*
 * Kotlin function that casts its argument to a String and returns LegacyKt.isProjectsCacheKey's
 * result for it.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

public final class LegacyMFunction implements Function1 {
    public LegacyMFunction() {
    }

    public LegacyMFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return LegacyKt.isProjectsCacheKey((String) arg);
    }
}
