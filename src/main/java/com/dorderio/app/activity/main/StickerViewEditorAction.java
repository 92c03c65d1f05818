/*
 * A no-argument Kotlin function that returns StickerViewEditorActivity.stickerAction(); it keeps
 * no state, and the int constructor ignores its argument.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class StickerViewEditorAction implements Function0 {
    public StickerViewEditorAction() {}

    @Override
    public final Object invoke() {
        return StickerViewEditorActivity.stickerAction();
    }

    public StickerViewEditorAction(int i) {}
}
