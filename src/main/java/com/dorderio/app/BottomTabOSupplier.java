package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueO() each time invoke is called.
 */
public final class BottomTabOSupplier implements ViewProvider {
    public BottomTabOSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueO();
    }

    public BottomTabOSupplier(int i) {}
}
