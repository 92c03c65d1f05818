package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueQ() each time invoke is called.
 */
public final class BottomTabQSupplier implements ViewProvider {
    public BottomTabQSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueQ();
    }

    public BottomTabQSupplier(int i) {}
}
