/*
 * Finishes an add or replace on the host activity. A null stickerToReplace means add; otherwise
 * the existing sticker is redrawn and its element refreshed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep2(
    private val stickerToReplace: DrawableSticker?,
    private val recordReplace: Boolean,
    private val sticker: DrawableSticker?,
    private val downloadId: Ref.ObjectRef<String>
) {
    operator fun invoke(host: StickerViewEditorActivity) {
        if (stickerToReplace == null) {
            // An add with no sticker shows an error toast instead.
            if (sticker != null) host.stickerView.addSticker(sticker)
            else host.showErrorToast()
        } else {
            host.stickerView.invalidate()

            if (recordReplace)
                host.onStickerChanged(stickerToReplace)

            host.updateElement(host.editorElementOf(stickerToReplace), false)
        }

        // Reached on every branch, the error toast included.
        host.completeStickerDownload(downloadId.element)
    }
}
