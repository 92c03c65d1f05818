package com.dorderio.app.fragments.editor;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import yb.o_2;

/**
 * Adapter for inset callbacks: the view first, the insets second.
 */
public final class PageOrderInsetsListener implements o_2 {
    public PageOrderInsetsListener() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PageOrder.onApplyInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public PageOrderInsetsListener(int i) {}
}
