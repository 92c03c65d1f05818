package com.dorderio.app.fragments.create;

import yb.a_2;

/**
 * Zero-argument supplier that defers MediaSourcePicker.provideDefault until invoke is called.
 */
public final class MediaSourcePickerSupplier implements a_2 {
    public MediaSourcePickerSupplier() {}

    @Override
    public final Object invoke() {
        return MediaSourcePicker.provideDefault();
    }

    public MediaSourcePickerSupplier(int i) {}
}
