/*
 * One-argument Kotlin function that casts its argument to Integer and returns
 * PullOutColorPicker.extractedColorItem for that value.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorIndexFilter implements Function1 {
    public PullOutColorIndexFilter() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.extractedColorItem((Integer) obj);
    }

    public PullOutColorIndexFilter(int i) {}
}
