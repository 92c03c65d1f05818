/*
 * Casts its two arguments to LandingActivity and Boolean and returns the result of
 * LandingActivity.onFetchingChanged; a null Boolean passes through the cast unchanged.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function2;

public final class LandingActivityUeFunction implements Function2 {
    public LandingActivityUeFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return LandingActivity.onFetchingChanged((LandingActivity) activity, (Boolean) value);
    }

    public LandingActivityUeFunction(int i) {}
}
