/*
 * Two-argument Kotlin function that casts its arguments to a View and a WindowInsetsCompat, in
 * that order, and returns PageOrder.handleWindowInsets for them.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class PageOrderWindowInsetsHandler implements Function2 {
    public PageOrderWindowInsetsHandler() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PageOrder.handleWindowInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public PageOrderWindowInsetsHandler(int i) {}
}
