/*
 * Adapts PdfToolsKt$fillPages$3$3.handleResult to Function1, casting the single argument to
 * AlertBuilder and returning the result unchanged.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class PdfFillPagesFunction implements Function1 {
    public PdfFillPagesFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return PdfToolsKt$fillPages$3$3.handleResult((AlertBuilder) arg);
    }

    public PdfFillPagesFunction(int i) {
    }
}
