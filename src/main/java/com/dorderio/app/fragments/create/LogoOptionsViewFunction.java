package com.dorderio.app.fragments.create;

import android.view.View;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument function that casts its arguments to AlertBuilder and View, in that order, and
 * returns the result of LogoOptions.showRemoveWatermarkDialog for them.
 */
public final class LogoOptionsViewFunction implements Function2 {
    public LogoOptionsViewFunction() {
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return LogoOptions.showRemoveWatermarkDialog((AlertBuilder) p0, (View) p1);
    }

    public LogoOptionsViewFunction(int i) {
    }
}
