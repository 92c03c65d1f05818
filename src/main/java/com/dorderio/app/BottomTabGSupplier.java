package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueG() each time invoke is called.
 */
public final class BottomTabGSupplier implements ViewProvider {
    public BottomTabGSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueG();
    }

    public BottomTabGSupplier(int i) {}
}
