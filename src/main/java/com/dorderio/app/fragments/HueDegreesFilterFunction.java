/*
 * Exposes ColorEditor.filterHueDegrees as a Kotlin one-argument function taking a String and
 * returning the filter's output.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class HueDegreesFilterFunction implements Function1 {
    public HueDegreesFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.filterHueDegrees((String) value);
    }

    public HueDegreesFilterFunction(int i) {}
}
