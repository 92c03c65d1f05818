package com.dorderio.app.fragments.editor;

import yb.a_2;

/**
 * Reads the edge padding lazily at each invoke, not once.
 */
public final class PullOutColorPickerSupplier implements a_2 {
    public PullOutColorPickerSupplier() {}

    @Override
    public final Object invoke() {
        return PullOutColorPicker.getEdgePaddingPx();
    }

    public PullOutColorPickerSupplier(int i) {}
}
