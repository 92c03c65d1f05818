/*
 * Kotlin function that casts its argument to an AlertBuilder and returns UtilsKt.buildAlert's
 * result for that builder.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class UtilsS0Function implements Function1 {
    public UtilsS0Function() {
    }

    public UtilsS0Function(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.buildAlert((AlertBuilder) arg);
    }
}
