package com.dorderio.app;

import yb.ViewProvider;

/**
 * Runs BottomTab.tabActionU() and always returns TRUE, whatever the action does.
 */
public final class BottomTabUAction implements ViewProvider {
    public BottomTabUAction() {}

    @Override
    public final Object invoke() {
        BottomTab.tabActionU();
        return Boolean.TRUE;
    }

    public BottomTabUAction(int i) {}
}
