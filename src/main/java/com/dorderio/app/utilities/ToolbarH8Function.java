/*
 * Dialog callback bound to one ToolbarActivity that calls UtilsKt.handleToolbarAction on it and
 * returns Unit.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ToolbarH8Function implements Function1 {
    public final ToolbarActivity activity;

    public ToolbarH8Function(ToolbarActivity toolbarActivity) {
        this.activity = toolbarActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        ToolbarActivity toolbarActivity = this.activity;
        // Only this cast touches the dialog, so it must be a DialogInterface or null, and its
        // state plays no part in the action.
        final DialogInterface dialog = (DialogInterface) arg;
        UtilsKt.handleToolbarAction(toolbarActivity);
        return Unit.INSTANCE;
    }
}
