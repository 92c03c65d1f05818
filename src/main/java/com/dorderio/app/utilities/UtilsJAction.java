/*
 * No-argument Kotlin function returning whatever UtilsKt.provideFallback returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsJAction implements Function0 {
    public UtilsJAction() {
    }

    public UtilsJAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideFallback();
    }
}
