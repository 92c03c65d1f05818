/*
 * Re-adds a redone sticker at its recorded position and clears restoring.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker

internal fun StickerViewEditorActivity.redoStickerInsertion(record: StickerViewEditorActivity.StickerActionRecord, newSticker: Sticker) {
    // Stored relative to canvas: 1.5 at canvasScale 0.5 stores 3.0.
    record.newElement?.apply { scale = newSticker.getScale() / canvasScale }
    stickerView.addSticker(record.newPosition, newSticker, false)
    restoring = false
}
