/*
 * One-argument function that casts its input to View and returns
 * LandingActivity.Companion.configureView's result for that view.
 */
package com.dorderio.app;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class LandingViewFunction implements Function1 {
    public LandingViewFunction() {
    }

    public LandingViewFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return LandingActivity.Companion.configureView((View) obj);
    }
}
