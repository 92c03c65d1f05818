package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that creates a new bitmap cache from QRGenerator on each call.
 */
public final class QRGeneratorFunction implements ViewProvider {
    public QRGeneratorFunction() {
    }

    @Override
    public final Object invoke() {
        return QRGenerator.createBitmapCache();
    }

    public QRGeneratorFunction(int i) {
    }
}
