/*
 * Wraps PdfMergeService$handleIntent$1.resultFor as a Function1 over Project values; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Project;

import kotlin.jvm.functions.Function1;

public final class PdfMergeProjectResultHandler implements Function1 {
    public PdfMergeProjectResultHandler() {}

    @Override
    public final Object invoke(Object p0) {
        return PdfMergeService$handleIntent$1.resultFor((Project) p0);
    }

    public PdfMergeProjectResultHandler(int i) {}
}
