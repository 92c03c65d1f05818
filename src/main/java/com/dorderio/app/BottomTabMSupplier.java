package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies the value of BottomTab.tabValueM() each time invoke is called.
 */
public final class BottomTabMSupplier implements ViewProvider {
    public BottomTabMSupplier() {}

    @Override
    public final Object invoke() {
        return BottomTab.tabValueM();
    }

    public BottomTabMSupplier(int i) {}
}
