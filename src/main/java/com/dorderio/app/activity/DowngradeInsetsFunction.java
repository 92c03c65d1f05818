/*
 * Kotlin two-argument function that casts its arguments to a View and a WindowInsetsCompat and
 * returns DowngradeActivity.onApplyWindowInsets for them.
 */
package com.dorderio.app.activity;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class DowngradeInsetsFunction implements Function2 {
    public DowngradeInsetsFunction() {}

    @Override
    public final Object invoke(Object view, Object it) {
        return DowngradeActivity.onApplyWindowInsets((View) view, (WindowInsetsCompat) it);
    }

    public DowngradeInsetsFunction(int i) {}
}
