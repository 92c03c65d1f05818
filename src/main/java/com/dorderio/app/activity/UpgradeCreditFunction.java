/*
 * Kotlin no-argument function that returns UpgradeCreditActivity.getMonthlyCredits() and keeps no
 * state of its own.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function0;

public final class UpgradeCreditFunction implements Function0 {
    public UpgradeCreditFunction() {}

    @Override
    public final Object invoke() {
        return UpgradeCreditActivity.getMonthlyCredits();
    }

    public UpgradeCreditFunction(int i) {}
}
