package com.dorderio.app.activity.main;

import com.dorderio.app.utilities.UsageKt;

import yb.a_2;

/**
 * Supplier returning UsageKt.primaryValue() fresh on every invoke.
 */
public final class UsageFirstSupplier implements a_2 {
    public UsageFirstSupplier() {}

    @Override
    public final Object invoke() {
        return UsageKt.primaryValue();
    }

    public UsageFirstSupplier(int i) {}
}
