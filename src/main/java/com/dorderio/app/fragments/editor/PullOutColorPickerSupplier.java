/*
 * Zero-argument Kotlin function returning PullOutColorPicker.getEdgePaddingPx(), called again on
 * every invoke with nothing cached here.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function0;

public final class PullOutColorPickerSupplier implements Function0 {
    public PullOutColorPickerSupplier() {}

    @Override
    public final Object invoke() {
        return PullOutColorPicker.getEdgePaddingPx();
    }

    public PullOutColorPickerSupplier(int i) {}
}
