/*
 * Casts its argument to Activity, not specifically RedirectActivity, and returns the result of
 * RedirectActivity.handleActivity; the int constructor ignores its argument.
 */
package com.dorderio.app;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

public final class RedirectActivityJeFunction implements Function1 {
    public RedirectActivityJeFunction() {}

    @Override
    public final Object invoke(Object activity) {
        return RedirectActivity.handleActivity((Activity) activity);
    }

    public RedirectActivityJeFunction(int i) {}
}
