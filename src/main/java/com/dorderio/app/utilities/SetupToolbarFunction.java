/*
 * Applies UtilsKt.setupToolbar to a ToolbarActivity through Function1 and returns that call's
 * result. Other argument types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.functions.Function1;

public final class SetupToolbarFunction implements Function1 {
    public SetupToolbarFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.setupToolbar((ToolbarActivity) arg);
    }

    public SetupToolbarFunction(int i) {
    }
}
