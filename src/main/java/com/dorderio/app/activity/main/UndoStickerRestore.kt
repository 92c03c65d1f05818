/*
 * Puts back the sticker an action replaced or removed. undoSticker re-inserts the old sticker at
 * its recorded position. undoStickerRestore first removes the newer sticker, then re-inserts the
 * old one; for a DrawableSticker with stored SVG text, that insertion runs in the modifySvg
 * callback. Both store scales relative to canvasScale and clear restoring.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal fun StickerViewEditorActivity.undoSticker(record: StickerViewEditorActivity.StickerActionRecord, oldSticker: Sticker) {
    record.old?.apply { scale = oldSticker.getScale() / canvasScale }
    stickerView.insertSticker(record.oldPosition, oldSticker, false, true)
    restoring = false
}

internal fun StickerViewEditorActivity.undoStickerRestore(
    stickerActionRecord: StickerViewEditorActivity.StickerActionRecord,
    oldSticker: Sticker,
    newSticker: Sticker?
) {
    stickerActionRecord.old?.scale = oldSticker.getScale() / canvasScale

    if (newSticker != null)
        stickerActionRecord.newElement?.scale = newSticker.getScale() / canvasScale
    else
        stickerActionRecord.newElement = null

    // If the position is -1 or below or the new sticker cannot be removed, nothing is inserted and
    // only restoring is cleared.
    if (stickerActionRecord.oldPosition > -1 && (newSticker == null || stickerView.removeSticker(newSticker, false, false, true))) {
        val weakRefActivity = WeakReference(this)

        val oldElementSvgString = stickerActionRecord.old?.svgString

        if (oldElementSvgString == null || oldSticker !is DrawableSticker) {
            stickerView.insertSticker(stickerActionRecord.oldPosition, oldSticker, false, true)
            restoring = false
        } else
            // SVG stickers are reloaded first and put back once the view has them
            oldSticker.modifySvg(stickerView, apply = { _ ->
                stickerView.insertSticker(stickerActionRecord.oldPosition, oldSticker, false, true)
                weakRefActivity.get()?.restoring = false
            }, colorReplacements = { oldElementSvgString })

        // This is recycled only after its removal succeeded; the callback above uses oldSticker,
        // not this one.
        newSticker?.recycle()
    } else
        restoring = false
}
