/*
 * One-argument Kotlin function that casts its argument to Integer and returns
 * PullOutColorPicker.recentColorEntry for that value.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorIndexHandler implements Function1 {
    public PullOutColorIndexHandler() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.recentColorEntry((Integer) obj);
    }

    public PullOutColorIndexHandler(int i) {}
}
