/*
 * One-argument Kotlin function that casts its argument to BrandKitColor and returns
 * PullOutColorPicker.companyAssetColorItem for that color.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorFilter implements Function1 {
    public PullOutColorFilter() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.companyAssetColorItem((com.dorderio.app.model.BrandKitColor) obj);
    }

    public PullOutColorFilter(int i) {}
}
