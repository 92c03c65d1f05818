/*
 * Adapts StickerViewEditorActivity.onStickerMediaMediaDialogDismiss to a one-argument function
 * over DialogInterface, returning that method's result unchanged.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class StickerViewDialogFunction implements Function1 {
    public StickerViewDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StickerViewEditorActivity.onStickerMediaMediaDialogDismiss((DialogInterface) obj);
    }

    public StickerViewDialogFunction(int i) {
    }
}
