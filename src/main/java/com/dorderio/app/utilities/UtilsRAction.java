/*
 * No-argument Kotlin function returning whatever UtilsKt.provideEmpty returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsRAction implements Function0 {
    public UtilsRAction() {
    }

    public UtilsRAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideEmpty();
    }
}
