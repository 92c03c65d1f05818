package com.dorderio.app.fragments.editor;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import yb.o_2;

/**
 * Insets adapter delegating to applyInsetsToView.
 */
public final class PageOrderInsetsHandler implements o_2 {
    public PageOrderInsetsHandler() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PageOrder.applyInsetsToView((View) obj, (WindowInsetsCompat) obj2);
    }

    public PageOrderInsetsHandler(int i) {}
}
