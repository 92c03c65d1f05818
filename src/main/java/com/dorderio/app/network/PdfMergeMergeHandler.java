/*
 * Wraps PdfMergeService$merge$5.failureMessage as a Function1 over Project values; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.Project;

import kotlin.jvm.functions.Function1;

public final class PdfMergeMergeHandler implements Function1 {
    public PdfMergeMergeHandler() {}

    @Override
    public final Object invoke(Object p0) {
        return PdfMergeService$merge$5.failureMessage((Project) p0);
    }

    public PdfMergeMergeHandler(int i) {}
}
