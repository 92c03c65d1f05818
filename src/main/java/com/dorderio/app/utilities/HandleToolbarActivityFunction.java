/*
 * Calls UtilsKt.handleToolbarActivity with its argument cast to ToolbarActivity and returns the
 * result, so the handler fits a Function1 parameter.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.functions.Function1;

public final class HandleToolbarActivityFunction implements Function1 {
    public HandleToolbarActivityFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.handleToolbarActivity((ToolbarActivity) arg);
    }

    public HandleToolbarActivityFunction(int i) {
    }
}
