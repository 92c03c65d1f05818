/*
 * Maps a Media to whatever StickerViewEditorActivity.createStickerFromMedia$lambda$6 returns; an
 * argument that is not a Media fails the cast.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.Media;

import kotlin.jvm.functions.Function1;

public final class StickerViewMediaFunction implements Function1 {
    public StickerViewMediaFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StickerViewEditorActivity.createStickerFromMedia$lambda$6((Media) obj);
    }

    public StickerViewMediaFunction(int i) {
    }
}
