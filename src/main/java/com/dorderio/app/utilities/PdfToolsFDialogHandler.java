/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * PdfToolsKt.handlePdfDialogClick for it; passing another type throws ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class PdfToolsFDialogHandler implements Function1 {
    public PdfToolsFDialogHandler() {
    }

    public PdfToolsFDialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return PdfToolsKt.handlePdfDialogClick((DialogInterface) obj);
    }}
