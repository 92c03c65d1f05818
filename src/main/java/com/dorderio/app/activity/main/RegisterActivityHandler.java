/*
 * A one-argument Kotlin function that takes an Activity, forwards it to
 * RegisterActivity.handleActivity and returns whatever that call returns.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

public final class RegisterActivityHandler implements Function1 {
    public RegisterActivityHandler() {}

    @Override
    public final Object invoke(Object any) {
        return RegisterActivity.handleActivity((Activity) any);
    }

    public RegisterActivityHandler(int i) {}
}
