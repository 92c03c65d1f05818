/*
 * Kotlin one-argument function that casts the argument to String and returns
 * ColorEditor.filterSatPercent's result for it.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class SatPercentFilterFunction implements Function1 {
    public SatPercentFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.filterSatPercent((String) value);
    }

    public SatPercentFilterFunction(int i) {}
}
