/*
 * One-argument Kotlin function that casts its argument to BrandKitColor and returns
 * PullOutColorPicker.companyColorItem for that color.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.BrandKitColor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorTransformer implements Function1 {
    public PullOutColorTransformer() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.companyColorItem((BrandKitColor) obj);
    }

    public PullOutColorTransformer(int i) {}
}
