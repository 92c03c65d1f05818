package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueP() each time invoke is called.
 */
public final class BottomTabPSupplier implements ViewProvider {
    public BottomTabPSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueP();
    }

    public BottomTabPSupplier(int i) {}
}
