/*
 * Kotlin function that casts its argument to a ToolbarActivity and returns
 * UtilsKt.handleToolbarActivity's result for that activity.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.functions.Function1;

public final class UtilsS0ToolbarFunction implements Function1 {
    public UtilsS0ToolbarFunction() {
    }

    public UtilsS0ToolbarFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.handleToolbarActivity((ToolbarActivity) arg);
    }
}
