package com.dorderio.app;

import yb.ViewProvider;

/**
 * Supplies LandingActivity.supplyValue() each time invoke is called.
 */
public final class LandingActivityOfSupplier implements ViewProvider {
    public LandingActivityOfSupplier() {}

    @Override
    public final Object invoke() {
        return LandingActivity.supplyValue();
    }

    public LandingActivityOfSupplier(int i) {}
}
