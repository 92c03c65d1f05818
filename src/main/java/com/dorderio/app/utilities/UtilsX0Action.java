/*
 * No-argument Kotlin function returning whatever UtilsKt.provideInitial returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsX0Action implements Function0 {
    public UtilsX0Action() {
    }

    public UtilsX0Action(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideInitial();
    }
}
