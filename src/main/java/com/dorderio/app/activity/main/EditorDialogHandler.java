/*
 * Casts the argument to DialogInterface, hands it to EditorActivity.handleEditorDialog and returns
 * that call's result unchanged.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class EditorDialogHandler implements Function1 {
    public EditorDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return EditorActivity.handleEditorDialog((DialogInterface) any);
    }

    public EditorDialogHandler(int i) {}
}
