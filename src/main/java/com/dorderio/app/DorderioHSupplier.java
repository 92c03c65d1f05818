package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies Dorderio.getSourceName() each time invoke is called.
 */
public final class DorderioHSupplier implements ViewProvider {
    public DorderioHSupplier() {}

    @Override
    public final Object invoke() {
        return Dorderio.getSourceName();
    }

    public DorderioHSupplier(int i) {}
}
