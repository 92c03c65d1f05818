package com.dorderio.app;

/**
 * Adapts the download dialog to a two-argument function of the activity and the okhttp3.Call value.
 */
public final class PdfRedirectResponseFunction implements kotlin.jvm.functions.Function2 {
    public PdfRedirectResponseFunction() {
    }

    public PdfRedirectResponseFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PdfRedirectActivity$handleFile$1$1$1.showDownloadDialog((PdfRedirectActivity) obj, (okhttp3.Call) obj2);
    }
}
