/*
 * Two-argument function that passes a PdfRedirectActivity and a String to
 * PdfRedirectActivity$handleFile$1$1$1.showFetchingMessageDialog and returns its result.
 */
package com.dorderio.app;

public final class PdfRedirectFileFunction implements kotlin.jvm.functions.Function2 {
    public PdfRedirectFileFunction() {
    }

    public PdfRedirectFileFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PdfRedirectActivity$handleFile$1$1$1.showFetchingMessageDialog((PdfRedirectActivity) obj, (String) obj2);
    }
}
