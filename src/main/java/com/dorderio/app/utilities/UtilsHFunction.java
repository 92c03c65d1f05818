/*
 * Kotlin function that casts its argument to an Android Activity and returns
 * UtilsKt.handleActivity's result for it.
 */
package com.dorderio.app.utilities;

import android.app.Activity;

import kotlin.jvm.functions.Function1;

public final class UtilsHFunction implements Function1 {
    public UtilsHFunction() {
    }

    public UtilsHFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt.handleActivity((Activity) arg);
    }
}
