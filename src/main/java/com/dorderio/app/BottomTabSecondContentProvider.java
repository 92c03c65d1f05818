package com.dorderio.app;

import yb.a_2;

/**
 * Supplies the second bottom tab's content each time it is invoked.
 */
public final class BottomTabSecondContentProvider implements a_2 {
    public BottomTabSecondContentProvider() {
    }

    public BottomTabSecondContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.secondTabContent();
    }
}
