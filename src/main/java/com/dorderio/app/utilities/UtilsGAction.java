/*
 * No-argument Kotlin function returning whatever UtilsKt.provideCurrent returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsGAction implements Function0 {
    public UtilsGAction() {
    }

    public UtilsGAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideCurrent();
    }
}
