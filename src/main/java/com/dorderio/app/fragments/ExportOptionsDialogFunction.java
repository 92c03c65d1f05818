/*
 * Wraps ExportOptions.onDialogDismissed as a Kotlin one-argument function; the argument is cast to
 * DialogInterface and the handler's return value is passed back.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ExportOptionsDialogFunction implements Function1 {
    public ExportOptionsDialogFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return ExportOptions.onDialogDismissed((DialogInterface) dialog);
    }

    public ExportOptionsDialogFunction(int i) {}
}
