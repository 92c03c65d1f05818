/*
 * Window-insets listener that passes the captured Kotlin function, together with the view and
 * insets, to EnvironmentKt.applyInsetsListener. It then returns the same insets object it
 * received, so this class itself changes nothing about what it returns.
 */
package com.dorderio.core.base;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class ListenerInsetsAdapter implements OnApplyWindowInsetsListener {
    public final Function2 insetsAction;

    public ListenerInsetsAdapter(Function2 insetsAction) {
        this.insetsAction = insetsAction;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        EnvironmentKt.applyInsetsListener(this.insetsAction, view, windowInsetsCompat);
        return windowInsetsCompat;
    }
}
