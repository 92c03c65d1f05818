package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueZ() each time invoke is called.
 */
public final class BottomTabZSupplier implements ViewProvider {
    public BottomTabZSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueZ();
    }

    public BottomTabZSupplier(int i) {}
}
