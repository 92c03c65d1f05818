/*
 * Two-argument Kotlin function that casts its arguments to Float and Boolean and returns
 * PullOutFontPicker.onValueChanged for them.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function2;

public final class FloatBooleanCombiner implements Function2 {
    public FloatBooleanCombiner() {}

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return PullOutFontPicker.onValueChanged((Float) obj, (Boolean) obj2);
    }

    public FloatBooleanCombiner(int i) {}
}
