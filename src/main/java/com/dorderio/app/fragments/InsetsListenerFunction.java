/*
 * Two-argument Kotlin function that casts its inputs to View and WindowInsetsCompat and returns
 * ExportOverview.applyWindowInsets's result for that pair.
 */
package com.dorderio.app.fragments;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class InsetsListenerFunction implements Function2 {
    public InsetsListenerFunction() {}

    @Override
    public final Object invoke(Object view, Object insets) {
        return ExportOverview.applyWindowInsets((View) view, (WindowInsetsCompat) insets);
    }

    public InsetsListenerFunction(int i) {}
}
