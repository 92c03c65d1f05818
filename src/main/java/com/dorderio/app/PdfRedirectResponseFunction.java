package com.dorderio.app;

/**
 * Adapts the download dialog to a two-argument function of the activity and the okhttp3.e_2 value.
 */
public final class PdfRedirectResponseFunction implements yb.o_2 {
    public PdfRedirectResponseFunction() {
    }

    public PdfRedirectResponseFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PdfRedirectActivity$handleFile$1$1$1.showDownloadDialog((PdfRedirectActivity) obj, (okhttp3.e_2) obj2);
    }
}
