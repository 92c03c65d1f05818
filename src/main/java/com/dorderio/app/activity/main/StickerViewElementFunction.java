/*
 * Maps a Sticker to the result of StickerViewEditorActivity.createStickerElement$lambda$4, so the
 * mapping can be passed as a Kotlin one-argument function.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.widget.stickerView.Sticker;

import kotlin.jvm.functions.Function1;

public final class StickerViewElementFunction implements Function1 {
    public StickerViewElementFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StickerViewEditorActivity.createStickerElement$lambda$4((Sticker) obj);
    }

    public StickerViewElementFunction(int i) {
    }
}
