/*
 * Stores a sticker's original and thumbnail URLs on the activity, when the weak reference still
 * yields it, then runs an optional modify callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.ref

private suspend fun modifyStickerCallback(
    modify: (suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean)?,
    originalUrl: String,
    originalThumbUrl: String,
    sticker: DrawableSticker,
    weakRefActivity: WeakRefHolder<StickerViewEditorActivity>
): Boolean {
    weakRefActivity.ref.get()?.setOriginalUrls(originalUrl, originalThumbUrl, sticker)

    // Without a callback the result is false; otherwise it is the callback's own result.
    return modify?.invoke(sticker, weakRefActivity) ?: false
}
