package com.dorderio.app.fragments.editor;

import yb.a_2;

/**
 * Reports whether Noun Project content is usable, checked anew at each invoke.
 */
public final class StickerPickerSupplier implements a_2 {
    public StickerPickerSupplier() {}

    @Override
    public final Object invoke() {
        return StickerPicker.canUseNounProject();
    }

    public StickerPickerSupplier(int i) {}
}
