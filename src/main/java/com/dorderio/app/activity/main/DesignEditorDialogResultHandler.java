/*
 * A one-argument Kotlin function that forwards its argument, cast to DialogInterface, to
 * DesignEditorActivity.handleDialogResult and returns the outcome.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogResultHandler implements Function1 {
    public DesignEditorDialogResultHandler() {}

    @Override
    public final Object invoke(Object any) {
        return DesignEditorActivity.handleDialogResult((DialogInterface) any);
    }

    public DesignEditorDialogResultHandler(int i) {}
}
