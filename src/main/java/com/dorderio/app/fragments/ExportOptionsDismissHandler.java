/*
 * Passes a DialogInterface to ExportOptions.onExportDialogHidden through a one-argument Kotlin
 * function and returns whatever that call returns.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ExportOptionsDismissHandler implements Function1 {
    public ExportOptionsDismissHandler() {}

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ExportOptions.onExportDialogHidden((DialogInterface) obj);
    }

    public ExportOptionsDismissHandler(int i10) {}
}
