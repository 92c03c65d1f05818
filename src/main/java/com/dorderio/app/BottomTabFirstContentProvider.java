package com.dorderio.app;

import yb.a_2;

/**
 * Supplies the first bottom tab's content each time it is invoked.
 */
public final class BottomTabFirstContentProvider implements a_2 {
    public BottomTabFirstContentProvider() {
    }

    public BottomTabFirstContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.firstTabContent();
    }
}
