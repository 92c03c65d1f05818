/*
 * Two-argument function that forwards a LandingActivity and a Boolean to LandingActivity.onResult
 * and returns that call's result.
 */
package com.dorderio.app;

public final class LandingBooleanFunction implements kotlin.jvm.functions.Function2 {
    public LandingBooleanFunction() {
    }

    public LandingBooleanFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return LandingActivity.onResult((LandingActivity) obj, (Boolean) obj2);
    }
}
