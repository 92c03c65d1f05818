package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueC() each time invoke is called.
 */
public final class BottomTabCSupplier implements ViewProvider {
    public BottomTabCSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueC();
    }

    public BottomTabCSupplier(int i) {}
}
