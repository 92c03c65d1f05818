/*
 * Kotlin two-argument function that casts its arguments to a View and a WindowInsetsCompat and
 * returns CreditPacksActivity.applyWindowInsets for them.
 */
package com.dorderio.app.activity;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class CreditPacksInsetsFunction implements Function2 {
    public CreditPacksInsetsFunction() {}

    @Override
    public final Object invoke(Object view, Object it) {
        // An argument of another type throws ClassCastException here.
        return CreditPacksActivity.applyWindowInsets((View) view, (WindowInsetsCompat) it);
    }

    public CreditPacksInsetsFunction(int i) {}
}
