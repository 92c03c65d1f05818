/*
 * Two-argument callback that passes a ToolbarActivity and a String, in that order, to
 * PdfToolsKt$handleRawPdf$1.showFetchingFileDialog and returns its result. Swapped arguments fail
 * at the casts.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;

import kotlin.jvm.functions.Function2;

public final class PdfHandleRawFunction implements Function2 {
    public PdfHandleRawFunction() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return PdfToolsKt$handleRawPdf$1.showFetchingFileDialog((ToolbarActivity) first, (String) second);
    }

    public PdfHandleRawFunction(int i) {
    }
}
