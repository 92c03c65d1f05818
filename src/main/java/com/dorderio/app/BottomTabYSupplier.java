package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueY() each time invoke is called.
 */
public final class BottomTabYSupplier implements ViewProvider {
    public BottomTabYSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueY();
    }

    public BottomTabYSupplier(int i) {}
}
