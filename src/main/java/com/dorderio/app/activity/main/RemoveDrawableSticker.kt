/*
 * Removes the given drawable sticker from the activity's sticker view.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

private fun StickerViewEditorActivity.removeDrawableSticker(sticker: DrawableSticker) {
    stickerView.removeSticker(sticker)
}
