/*
 * Adapts ColorEditor.Companion.sanitizeByteInput to a Kotlin one-argument function; invoke casts
 * its argument to String, so any other type throws ClassCastException.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

public final class BlueChannelFilterFunction implements Function1 {
    public BlueChannelFilterFunction() {}

    @Override
    public final Object invoke(Object value) {
        return ColorEditor.Companion.sanitizeByteInput((String) value);
    }

    public BlueChannelFilterFunction(int i) {}
}
