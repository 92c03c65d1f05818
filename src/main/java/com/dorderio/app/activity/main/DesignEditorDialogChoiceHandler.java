/*
 * Routes a DialogInterface argument to DesignEditorActivity.handleDialogChoice and returns its
 * result; any other argument type fails at the cast.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogChoiceHandler implements Function1 {
    public DesignEditorDialogChoiceHandler() {}

    @Override
    public final Object invoke(Object any) {
        return DesignEditorActivity.handleDialogChoice((DialogInterface) any);
    }

    public DesignEditorDialogChoiceHandler(int i) {}
}
