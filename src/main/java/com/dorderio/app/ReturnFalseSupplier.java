package com.dorderio.app;

import yb.ViewProvider;

/**
 * Always returns FALSE and has no side effects.
 */
public final class ReturnFalseSupplier implements ViewProvider {
    public ReturnFalseSupplier() {}

    @Override
    public final Object invoke() {
        return Boolean.FALSE;
    }

    public ReturnFalseSupplier(int i) {}
}
