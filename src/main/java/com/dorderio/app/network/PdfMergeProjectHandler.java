/*
 * Wraps PdfMergeService$handleIntent$1.bookIdText as a Function1 over Project values; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Project;

import kotlin.jvm.functions.Function1;

public final class PdfMergeProjectHandler implements Function1 {
    public PdfMergeProjectHandler() {}

    @Override
    public final Object invoke(Object p0) {
        return PdfMergeService$handleIntent$1.bookIdText((Project) p0);
    }

    public PdfMergeProjectHandler(int i) {}
}
