/*
 * One-argument Kotlin function that casts its argument to Integer and returns
 * PullOutColorPicker.designColorItem for that value.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorIndexMapper implements Function1 {
    public PullOutColorIndexMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.designColorItem((Integer) obj);
    }

    public PullOutColorIndexMapper(int i) {}
}
