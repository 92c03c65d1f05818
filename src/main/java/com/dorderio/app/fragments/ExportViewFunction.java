/*
 * Two-argument Kotlin function that casts its inputs to AlertBuilder and View and returns
 * ExportOptions.setupAlertView's result for them in that order.
 */
package com.dorderio.app.fragments;

import android.view.View;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function2;

public final class ExportViewFunction implements Function2 {
    public ExportViewFunction() {}

    @Override
    public final Object invoke(Object builder, Object view) {
        return ExportOptions.setupAlertView((AlertBuilder) builder, (View) view);
    }

    public ExportViewFunction(int i) {}
}
