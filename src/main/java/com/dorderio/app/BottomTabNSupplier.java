package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueN() each time invoke is called.
 */
public final class BottomTabNSupplier implements ViewProvider {
    public BottomTabNSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueN();
    }

    public BottomTabNSupplier(int i) {}
}
