/*
 * Two-argument function that casts its inputs to View and WindowInsetsCompat and forwards them to
 * ExportActivity.applyInsets, returning that method's result.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

public final class ExportInsetsFunction implements Function2 {
    public ExportInsetsFunction() {
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ExportActivity.applyInsets((View) obj, (WindowInsetsCompat) obj2);
    }

    public ExportInsetsFunction(int i) {
    }
}
