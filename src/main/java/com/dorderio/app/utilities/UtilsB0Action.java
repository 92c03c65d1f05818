/*
 * No-argument Kotlin function returning whatever UtilsKt.provideShared returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsB0Action implements Function0 {
    public UtilsB0Action() {
    }

    public UtilsB0Action(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideShared();
    }
}
