/*
 * Kotlin two-argument function that casts its arguments to a View and a WindowInsetsCompat and
 * returns MoreAppsActivity.onApplyWindowInsets for them.
 */
package com.dorderio.app.activity;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class MoreAppsInsetsFunction implements Function2 {
    public MoreAppsInsetsFunction() {}

    @Override
    public final Object invoke(Object view, Object it) {
        return MoreAppsActivity.onApplyWindowInsets((View) view, (WindowInsetsCompat) it);
    }

    public MoreAppsInsetsFunction(int i) {}
}
