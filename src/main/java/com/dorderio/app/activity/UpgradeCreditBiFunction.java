/*
 * Kotlin two-argument function that casts old and new CreditPacksState values and returns
 * UpgradeCreditActivity.areStatesSame for the pair.
 */
package com.dorderio.app.activity;

import com.dorderio.app.viewmodel.credits.CreditPacksState;

import kotlin.jvm.functions.Function2;

public final class UpgradeCreditBiFunction implements Function2 {
    public UpgradeCreditBiFunction() {}

    @Override
    public final Object invoke(Object oldItem, Object newItem) {
        return UpgradeCreditActivity.areStatesSame((CreditPacksState) oldItem, (CreditPacksState) newItem);
    }

    public UpgradeCreditBiFunction(int i) {}
}
