package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueF() each time invoke is called.
 */
public final class BottomTabFSupplier implements ViewProvider {
    public BottomTabFSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueF();
    }

    public BottomTabFSupplier(int i) {}
}
