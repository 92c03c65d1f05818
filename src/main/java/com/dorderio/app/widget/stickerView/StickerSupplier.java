/*
 * Zero-argument supplier that calls TextSticker.createLinePattern on every invocation and returns
 * its result. It keeps no state.
 */
package com.dorderio.app.widget.stickerView;

import kotlin.jvm.functions.Function0;

public final class StickerSupplier implements Function0 {
    public StickerSupplier() {
    }

    public StickerSupplier(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return TextSticker.createLinePattern();
    }
}
