package com.dorderio.app.widget.stickerView;

import android.graphics.Rect;

import yb.a_2;

public final class StickerBoundsSupplier implements a_2 {
    public final DrawableSticker sticker;
    public final Rect bounds;

    /**
     * Captures the sticker and rect once; every invoke computes the bounds again from these same
     * references.
     */
    public StickerBoundsSupplier(DrawableSticker drawableSticker, Rect rect) {
        this.sticker = drawableSticker;
        this.bounds = rect;
    }

    @Override // yb.a_2
    public final Object invoke() {
        return DrawableSticker.boundsFor(this.sticker, this.bounds);
    }
}
