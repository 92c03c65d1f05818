/*
 * Wraps MainActivity.onDoNotShowAgainDialog as a Kotlin two-argument function taking the dialog's
 * AlertBuilder first and its View second; both are cast before the call and its result is
 * returned.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function2;

public final class MainActivityDoNotShowAgainFunction implements Function2 {
    public MainActivityDoNotShowAgainFunction() {}

    @Override
    public final Object invoke(Object builder, Object view) {
        return MainActivity.onDoNotShowAgainDialog((AlertBuilder) builder, (View) view);
    }

    public MainActivityDoNotShowAgainFunction(int i) {}
}
