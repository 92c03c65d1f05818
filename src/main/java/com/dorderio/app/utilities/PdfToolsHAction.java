package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Provider returning PdfToolsKt.providePdfDefault's value.
 */
public final class PdfToolsHAction implements ViewProvider {
    public PdfToolsHAction() {
    }

    public PdfToolsHAction(int i) {
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        return PdfToolsKt.providePdfDefault();
    }
}
