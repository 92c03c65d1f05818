/*
 * Lets PdfToolsKt$downloadMissingFile$2$3.showMissingFileDialog act as a Function1: invoke casts
 * the argument to AlertBuilder and returns the call's result.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class PdfDownloadMissingFunction implements Function1 {
    public PdfDownloadMissingFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return PdfToolsKt$downloadMissingFile$2$3.showMissingFileDialog((AlertBuilder) arg);
    }

    public PdfDownloadMissingFunction(int i) {
    }
}
