/*
 * No-argument Kotlin function returning whatever UtilsKt.provideDefault returns each time it is
 * invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsZAction implements Function0 {
    public UtilsZAction() {
    }

    public UtilsZAction(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UtilsKt.provideDefault();
    }
}
