/*
 * Two-argument Kotlin function that casts its arguments to an AlertBuilder and a View, in that
 * order, and returns whatever LogoOptions.showGoToMyLogosDialog returns.
 */
package com.dorderio.app.fragments.create;

import android.view.View;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function2;

public final class LogoOptionsViewHandler implements Function2 {
    public LogoOptionsViewHandler() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return LogoOptions.showGoToMyLogosDialog((AlertBuilder) obj, (View) obj2);
    }

    public LogoOptionsViewHandler(int i) {}
}
