/*
 * After a sticker is replaced, redraws the view, refreshes the sticker when asked, and updates its
 * element when type or background removal changed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker

private fun StickerViewEditorActivity.replaceStickerUpdate(
    recordReplace: Boolean,
    stickerToReplace: DrawableSticker,
    originalType: DrawableSticker.Type,
    originallyBackgroundRemoved: Boolean,
    media: Media
) {
    stickerView.invalidate()

    if (recordReplace)
        refreshSticker(stickerToReplace)

    // Both values are compared with the ones captured before replacement, so an unchanged sticker
    // skips the update.
    if (originalType != stickerToReplace.type || originallyBackgroundRemoved != media.backgroundRemoved)
        updateElement(elementOf(stickerToReplace), false)
}
