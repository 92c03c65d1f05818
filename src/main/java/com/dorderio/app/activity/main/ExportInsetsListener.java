/*
 * Adapts ExportActivity.applyInsets to a two-argument function. It casts the arguments to a view
 * and its window insets and returns applyInsets' result.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class ExportInsetsListener implements Function2 {
    public ExportInsetsListener() {
    }

    public ExportInsetsListener(int i) {
    }
    
    @Override
    public final Object invoke(Object view, Object insets) {
        return ExportActivity.applyInsets((View) view, (WindowInsetsCompat) insets);
    }
}
