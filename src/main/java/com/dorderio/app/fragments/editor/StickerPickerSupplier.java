/*
 * Zero-argument Kotlin function returning StickerPicker.canUseNounProject(), asked afresh on every
 * invoke.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function0;

public final class StickerPickerSupplier implements Function0 {
    public StickerPickerSupplier() {}

    @Override
    public final Object invoke() {
        return StickerPicker.canUseNounProject();
    }

    public StickerPickerSupplier(int i) {}
}
