/*
 * One-argument Kotlin function that casts its argument to BrandKitColor and returns
 * PullOutColorPicker.userAssetColorItem for it.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorMapper implements Function1 {
    public PullOutColorMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return PullOutColorPicker.userAssetColorItem((com.dorderio.app.model.BrandKitColor) obj);
    }

    public PullOutColorMapper(int i) {}
}
