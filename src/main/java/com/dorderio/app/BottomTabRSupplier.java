package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueR() each time invoke is called.
 */
public final class BottomTabRSupplier implements ViewProvider {
    public BottomTabRSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueR();
    }

    public BottomTabRSupplier(int i) {}
}
