package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueX() each time invoke is called.
 */
public final class BottomTabXSupplier implements ViewProvider {
    public BottomTabXSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueX();
    }

    public BottomTabXSupplier(int i) {}
}
