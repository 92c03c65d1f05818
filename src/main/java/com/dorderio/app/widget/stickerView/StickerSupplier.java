package com.dorderio.app.widget.stickerView;

import yb.a_2;

/**
 * Stateless supplier; each invoke calls TextSticker.createLinePattern again.
 */
public final class StickerSupplier implements a_2 {
    public StickerSupplier() {
    }

    public StickerSupplier(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return TextSticker.createLinePattern();
    }
}
