package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * A no-argument supplier that returns StickerViewEditorActivity.provideStickerFallback on each
 * call.
 */
public final class StickerFallbackFunction implements a_2 {
    public StickerFallbackFunction() {}

    @Override
    public final Object invoke() {
        return StickerViewEditorActivity.provideStickerFallback();
    }

    /**
     * The int argument is ignored, so this builds the same function.
     */
    public StickerFallbackFunction(int i) {}
}
