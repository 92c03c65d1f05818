package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning PdfToolsKt.providePdfFallback's value.
 */
public final class PdfToolsCAction implements ViewProvider {
    public PdfToolsCAction() {
    }

    public PdfToolsCAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return PdfToolsKt.providePdfFallback();
    }
}
