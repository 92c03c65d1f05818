/*
 * Wraps ColorEditor.filterGreenChannel as a Kotlin one-argument function, casting the argument to
 * String and returning the filter's result.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class GreenChannelFilterFunction implements Function1 {
    public GreenChannelFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.filterGreenChannel((String) value);
    }

    public GreenChannelFilterFunction(int i) {}
}
