package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueS() each time invoke is called.
 */
public final class BottomTabSSupplier implements ViewProvider {
    public BottomTabSSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueS();
    }

    public BottomTabSSupplier(int i) {}
}
