/*
 * Zero-argument Kotlin supplier that calls StickerViewEditorActivity.provideStickerDefaults anew
 * on every invoke and returns whatever it produces.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class StickerDefaultsFunction implements Function0 {
    public StickerDefaultsFunction() {}

    @Override
    public final Object invoke() {
        return StickerViewEditorActivity.provideStickerDefaults();
    }

    public StickerDefaultsFunction(int i) {}
}
