/*
 * Adapts ViewerActivity.applyInsets to a two-argument function. It casts the arguments to a view
 * and its WindowInsetsCompat and returns applyInsets' result.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class ViewerInsetsFunction implements Function2 {
    public ViewerInsetsFunction() {
    }

    public ViewerInsetsFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object view, Object insets) {
        return ViewerActivity.applyInsets((View) view, (WindowInsetsCompat) insets);
    }
}
