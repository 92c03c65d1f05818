package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that creates a new digit pattern from Iab.PriceFormatter on each call.
 */
public final class IabSupplier implements ViewProvider {
    public IabSupplier() {
    }

    @Override
    public final Object invoke() {
        return Iab.PriceFormatter.createDigitPattern();
    }

    public IabSupplier(int i) {
    }
}
