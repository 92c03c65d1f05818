/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * PdfToolsKt.handlePdfDialogDismiss for it; any other type throws ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class PdfToolsEDialogHandler implements Function1 {
    public PdfToolsEDialogHandler() {
    }

    public PdfToolsEDialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return PdfToolsKt.handlePdfDialogDismiss((DialogInterface) obj);
    }}
