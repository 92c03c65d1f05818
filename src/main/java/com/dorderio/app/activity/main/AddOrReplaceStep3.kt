/*
 * Ends a replace without redrawing: it records a change only when recordReplace is set and a
 * sticker to replace exists, then completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep3(
    private val recordReplace: Boolean,
    private val stickerToReplace: DrawableSticker?,
    private val downloadId: Ref.ObjectRef<String>
) {
    operator fun invoke(host: StickerViewEditorActivity) {
        if (recordReplace)
            stickerToReplace?.let { host.onStickerChanged(it) }

        host.completeStickerDownload(downloadId.element)
    }
}
