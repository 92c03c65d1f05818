package com.dorderio.app;

import yb.a_2;

/**
 * Supplies the third bottom tab's content each time it is invoked.
 */
public final class BottomTabThirdContentProvider implements a_2 {
    public BottomTabThirdContentProvider() {
    }

    public BottomTabThirdContentProvider(int i) {
    }

    @Override
    public final Object invoke() {
        return BottomTab.thirdTabContent();
    }
}
