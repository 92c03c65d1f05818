/*
 * Two-argument Kotlin function that takes a View and then a WindowInsetsCompat and returns
 * whatever PageOrder.onApplyInsets returns; arguments in the other order fail the casts.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class PageOrderInsetsListener implements Function2 {
    public PageOrderInsetsListener() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PageOrder.onApplyInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public PageOrderInsetsListener(int i) {}
}
