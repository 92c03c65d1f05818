/*
 * Passes an AlertBuilder to PdfToolsKt.showPdfToolsDialog via Function1 and returns the result.
 * The cast rejects other argument types with ClassCastException.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ShowPdfToolsDialogFunction implements Function1 {
    public ShowPdfToolsDialogFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return PdfToolsKt.showPdfToolsDialog((AlertBuilder) arg);
    }

    public ShowPdfToolsDialogFunction(int i) {
    }
}
