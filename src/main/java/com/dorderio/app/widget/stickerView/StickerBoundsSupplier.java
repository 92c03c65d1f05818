/*
 * Defers a bounds computation: it captures a DrawableSticker and a Rect at construction. Each time
 * it is invoked, it returns DrawableSticker.boundsFor applied to that same pair.
 */
package com.dorderio.app.widget.stickerView;

import android.graphics.Rect;

import kotlin.jvm.functions.Function0;

public final class StickerBoundsSupplier implements Function0 {
    public final DrawableSticker sticker;
    public final Rect bounds;

    public StickerBoundsSupplier(DrawableSticker drawableSticker, Rect rect) {
        this.sticker = drawableSticker;
        this.bounds = rect;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return DrawableSticker.boundsFor(this.sticker, this.bounds);
    }
}
