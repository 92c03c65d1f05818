/*
 * Casts the single argument to DialogInterface and hands it to DesignEditorActivity.handleDialog,
 * returning that call's result unchanged.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogHandler implements Function1 {
    public DesignEditorDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return DesignEditorActivity.handleDialog((DialogInterface) any);
    }

    public DesignEditorDialogHandler(int i) {}
}
