/*
 * Redoes a sticker replacement. It refreshes both stored scales, removes the old sticker, and
 * inserts the new one at the recorded position, then pushes the record back. A DrawableSticker
 * whose new record holds SVG text is inserted only inside the modifySvg apply callback, which
 * reaches the activity through a weak reference. Any other sticker is inserted, pushed and has its
 * flags cleared right away.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal fun StickerViewEditorActivity.redoStickerReplacement(
    record: StickerViewEditorActivity.StickerActionRecord,
    newSticker: Sticker,
    oldSticker: Sticker?
) {
    record.newElement?.apply { scale = newSticker.getScale() / canvasScale }
    // Without an old sticker there is nothing to restore later, so the old element is dropped from
    // the record.
    if (oldSticker != null)
        record.old?.apply { scale = oldSticker.getScale() / canvasScale }
    else
        record.old = null

    // Nothing happens if the position is -1 or below or the old sticker could not be removed.
    if (record.newPosition > -1 && (oldSticker == null || stickerView.removeSticker(oldSticker, false, false, true))) {
        val thisRef = WeakReference(this)

        fun restoreSticker(stickerView: StickerView, newSvgString: String) {
            stickerView.insertSticker(record.newPosition, newSticker, false, true)
            thisRef.get()?.pushAction(record)
            thisRef.get()?.isLoading = false
        }

        val newSvgString = record.newElement?.svgString
        if (newSvgString != null && newSticker is DrawableSticker) {
            newSticker.modifySvg(
                stickerView,
                apply = { svgString ->
                    restoreSticker(stickerView, svgString)
                },
                colorReplacements = { newSvgString }
            )
        } else {
            stickerView.insertSticker(record.newPosition, newSticker, false, true)
            pushAction(record)
            restoring = false
            isLoading = false
        }

        // The old sticker is recycled only after it was removed from the view.
        oldSticker?.recycle()
    }
}
