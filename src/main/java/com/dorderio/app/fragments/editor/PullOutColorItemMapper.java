/*
 * One-argument Kotlin function that casts its argument to BrandKitColor and returns
 * PullOutColorPicker.userColorItem for that color.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.BrandKitColor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorItemMapper implements Function1 {
    public PullOutColorItemMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.userColorItem((BrandKitColor) obj);
    }

    public PullOutColorItemMapper(int i) {}
}
