/*
 * Adapts StickerViewEditorActivity.onStickerMediaPicked to a one-argument function that takes a
 * Media and returns that method's result unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.Media;

import kotlin.jvm.functions.Function1;

public final class StickerViewPickFunction implements Function1 {
    public StickerViewPickFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StickerViewEditorActivity.onStickerMediaPicked((Media) obj);
    }

    public StickerViewPickFunction(int i) {
    }
}
