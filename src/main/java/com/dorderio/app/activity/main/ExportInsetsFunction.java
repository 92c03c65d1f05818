package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import yb.o_2;

/**
 * Two-argument adapter for ExportActivity.applyInsets; arguments must be a View then a
 * WindowInsetsCompat, in that order.
 */
public final class ExportInsetsFunction implements o_2 {
    public ExportInsetsFunction() {
    }

    @Override // yb.o_2
    public final Object invoke(Object obj, Object obj2) {
        return ExportActivity.applyInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public ExportInsetsFunction(int i) {
    }
}
