/*
 * Passes a DialogInterface to ExportOptions.onExportDialogDismissed through a one-argument Kotlin
 * function and returns whatever that call returns.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ExportOptionsDialogHandler implements Function1 {
    public ExportOptionsDialogHandler() {}

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ExportOptions.onExportDialogDismissed((DialogInterface) obj);
    }

    public ExportOptionsDialogHandler(int i10) {}
}
