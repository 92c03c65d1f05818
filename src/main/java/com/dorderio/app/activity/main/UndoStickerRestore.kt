package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal fun StickerViewEditorActivity.undoSticker(record: StickerViewEditorActivity.StickerActionRecord, oldSticker: Sticker) {
    // The old element's scale is kept relative to canvasScale, like redo.
    record.old?.apply { scale = oldSticker.getScale() / canvasScale }
    stickerView.insertSticker(record.oldPosition, oldSticker, false, true)
    restoring = false
}

/**
 * Puts the old sticker back at its recorded index, replacing the new one, and clears
 * restoringSticker once the old sticker is inserted.
 */
internal fun StickerViewEditorActivity.undoStickerRestore(
    stickerActionRecord: StickerViewEditorActivity.StickerActionRecord,
    oldSticker: Sticker,
    newSticker: Sticker?
) {
    // Scales are stored divided by stickerScaleFactor, e.g. sticker scale 2.0 with factor 4
    // records 0.5.
    stickerActionRecord.old?.scale = oldSticker.scale / stickerScaleFactor

    if (newSticker != null)
        stickerActionRecord.newElement?.scale = newSticker.scale / stickerScaleFactor
    else
        stickerActionRecord.newElement = null

    // An index of -1 means there is no position to restore, so nothing is inserted or recycled.
    if (stickerActionRecord.index > -1 && (newSticker == null || stickerView.replace(newSticker, false, false, true))) {
        val weakRefActivity = WeakReference(this)

        val oldElementSvgString = stickerActionRecord.old?.svgString

        // Only drawable stickers with SVG text go through the asynchronous reload. Others are
        // inserted at once.
        if (oldElementSvgString == null || oldSticker !is DrawableSticker) {
            stickerView.insertSticker(stickerActionRecord.index, oldSticker, false, true)
            restoringSticker = false
        } else
            // SVG stickers are reloaded first and put back once the view has them
            oldSticker.replaceWithSvg(stickerView, callback = { view: StickerView, svgString: String ->
                view.insertSticker(stickerActionRecord.index, oldSticker, false, true)
                weakRefActivity.get()?.updateRestoringSticker(false)
            }, getSvg = { oldElementSvgString })

        // The replaced sticker is recycled after its removal from the view was requested.
        newSticker?.recycle()
    }
}
