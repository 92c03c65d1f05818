package com.dorderio.app.activity.main;

import com.dorderio.app.utilities.UsageKt;

import yb.a_2;

/**
 * Supplier returning UsageKt.secondaryValue() fresh on every invoke.
 */
public final class UsageSecondSupplier implements a_2 {
    public UsageSecondSupplier() {}

    @Override
    public final Object invoke() {
        return UsageKt.secondaryValue();
    }

    public UsageSecondSupplier(int i) {}
}
