package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueH() each time invoke is called.
 */
public final class BottomTabHSupplier implements ViewProvider {
    public BottomTabHSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueH();
    }

    public BottomTabHSupplier(int i) {}
}
