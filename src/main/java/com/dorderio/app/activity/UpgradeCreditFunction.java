package com.dorderio.app.activity;

import yb.a_2;

/**
 * Supplies the monthly credit value on demand.
 */
public final class UpgradeCreditFunction implements a_2 {
    public UpgradeCreditFunction() {}

    @Override
    public final Object invoke() {
        return UpgradeCreditActivity.getMonthlyCredits();
    }

    public UpgradeCreditFunction(int i) {}
}
