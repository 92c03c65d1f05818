/*
 * Window-insets listener that delegates to DrawerActivity.applyInsets with the captured top inset
 * and drawer activity. It then returns the same WindowInsetsCompat object it was given.
 */
package com.dorderio.core.activity;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class DrawerInsetsListener implements OnApplyWindowInsetsListener {
    /**
     * Boxed and possibly null. It is passed to applyInsets as is and never read here.
     */
    public final Integer topInset;
    public final DrawerActivity drawer;

    public DrawerInsetsListener(Integer topInset, DrawerActivity drawer) {
        this.topInset = topInset;
        this.drawer = drawer;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        DrawerActivity.applyInsets(this.topInset, this.drawer, view, windowInsetsCompat);
        return windowInsetsCompat;
    }
}
