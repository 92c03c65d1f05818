package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueB() each time invoke is called.
 */
public final class BottomTabBSupplier implements ViewProvider {
    public BottomTabBSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueB();
    }

    public BottomTabBSupplier(int i) {}
}
