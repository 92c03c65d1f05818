/*
 * Kotlin one-argument function that passes its String argument to ColorEditor.filterValPercent and
 * returns the result.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class ValPercentFilterFunction implements Function1 {
    public ValPercentFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.filterValPercent((String) value);
    }

    public ValPercentFilterFunction(int i) {}
}
