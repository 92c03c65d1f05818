/*
 * Turns ColorEditor.filterRedChannel into a Kotlin one-argument function over a String, returning
 * the filter's result.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class RedChannelFilterFunction implements Function1 {
    public RedChannelFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.filterRedChannel((String) value);
    }

    public RedChannelFilterFunction(int i) {}
}
