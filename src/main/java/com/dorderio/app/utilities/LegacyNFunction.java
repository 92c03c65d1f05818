/*
 * Kotlin function that casts its argument to a String and returns LegacyKt.isSearchCacheKey's
 * result for it.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

public final class LegacyNFunction implements Function1 {
    public LegacyNFunction() {
    }

    public LegacyNFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return LegacyKt.isSearchCacheKey((String) arg);
    }
}
