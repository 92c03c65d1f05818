/*
 * One-argument Kotlin function that casts its argument to Integer and returns
 * PullOutColorPicker.defaultColorItem; a null argument passes the cast unchanged.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorIndexValidator implements Function1 {
    public PullOutColorIndexValidator() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.defaultColorItem((Integer) obj);
    }

    public PullOutColorIndexValidator(int i) {}
}
