/*
 * Two-argument function that casts its inputs to a View and a WindowInsetsCompat, passes them to
 * Create.applyWindowInsets and returns that method's result unchanged.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class CreateWindowInsetsFunction implements Function2 {
    public CreateWindowInsetsFunction() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return Create.applyWindowInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public CreateWindowInsetsFunction(int i) {}
}
