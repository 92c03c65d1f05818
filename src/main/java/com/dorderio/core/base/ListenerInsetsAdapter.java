package com.dorderio.core.base;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import yb.o_2;

/**
 * Forwards every insets pass to EnvironmentKt.applyInsetsListener and returns the insets
 * unchanged.
 */
public final class ListenerInsetsAdapter implements OnApplyWindowInsetsListener {
    public final o_2 insetsAction;

    public ListenerInsetsAdapter(o_2 insetsAction) {
        this.insetsAction = insetsAction;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        EnvironmentKt.applyInsetsListener(this.insetsAction, view, windowInsetsCompat);
        return windowInsetsCompat;
    }
}
