package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker

internal fun StickerViewEditorActivity.undoSticker(record: StickerViewEditorActivity.StickerActionRecord, oldSticker: Sticker) {
    // The old element's scale is kept relative to canvasScale, like redo.
    record.oldElement?.apply { scale = oldSticker.getScale() / canvasScale }
    stickerView.insertSticker(record.oldIndex, oldSticker, false, true)
    restoring = false
}
