/*
 * A two-argument Kotlin function that casts its arguments to View and WindowInsetsCompat and
 * delegates to UpgradeOfferActivity.applyInsets, returning whatever that call returns.
 */
package com.dorderio.app.activity;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class UpgradeOfferInsetsHandler implements Function2 {
    public UpgradeOfferInsetsHandler() {}

    @Override
    public final Object invoke(Object view, Object insets) {
        return UpgradeOfferActivity.applyInsets((View) view, (WindowInsetsCompat) insets);
    }

    public UpgradeOfferInsetsHandler(int i) {}
}
