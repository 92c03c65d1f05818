package com.dorderio.app.activity.main;

import yb.a_2;

/**
 * Returns StickerViewEditorActivity.stickerAction() on each call.
 */
public final class StickerViewEditorAction implements a_2 {
    public StickerViewEditorAction() {}

    @Override
    public final Object invoke() {
        return StickerViewEditorActivity.stickerAction();
    }

    public StickerViewEditorAction(int i) {}
}
