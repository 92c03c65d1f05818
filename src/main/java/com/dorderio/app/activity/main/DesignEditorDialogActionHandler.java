/*
 * A one-argument Kotlin function that casts its argument to DialogInterface and returns the result
 * of DesignEditorActivity.handleDialogAction for it.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogActionHandler implements Function1 {
    public DesignEditorDialogActionHandler() {}

    @Override
    public final Object invoke(Object any) {
        return DesignEditorActivity.handleDialogAction((DialogInterface) any);
    }

    public DesignEditorDialogActionHandler(int i) {}
}
