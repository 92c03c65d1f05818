/*
 * Casts its two arguments to a View and a WindowInsetsCompat and passes them to
 * Formats.applyWindowInsets, exposing that static method as a Kotlin Function2.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class FormatsWindowInsetsFunction implements Function2 {
    public FormatsWindowInsetsFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Formats.applyWindowInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public FormatsWindowInsetsFunction(int i) {}
}
