/*
 * Zero-argument Kotlin supplier that calls StickerViewEditorActivity.provideStickerFallback afresh
 * on every invoke and returns its result unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class StickerFallbackFunction implements Function0 {
    public StickerFallbackFunction() {}

    @Override
    public final Object invoke() {
        return StickerViewEditorActivity.provideStickerFallback();
    }

    public StickerFallbackFunction(int i) {}
}
