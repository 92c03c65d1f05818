package com.dorderio.app.activity;

import com.dorderio.app.viewmodel.credits.CreditPacksState;

import yb.o_2;

/**
 * Compares old and new credit pack states for list diffing.
 */
public final class UpgradeCreditBiFunction implements o_2 {
    public UpgradeCreditBiFunction() {}

    @Override
    public final Object invoke(Object oldItem, Object newItem) {
        return UpgradeCreditActivity.areStatesSame((CreditPacksState) oldItem, (CreditPacksState) newItem);
    }

    /**
     * The int argument is ignored; it builds the same stateless object.
     */
    public UpgradeCreditBiFunction(int i) {}
}
