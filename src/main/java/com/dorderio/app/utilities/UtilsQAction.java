/*
 * No-argument Kotlin function returning whatever UtilsKt.provideCached returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsQAction implements Function0 {
    public UtilsQAction() {
    }

    public UtilsQAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideCached();
    }
}
