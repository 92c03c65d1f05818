/*
 * Ends a replace that needs no redraw or element refresh: it records the change only when
 * recordReplace is set, then completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep6(
    private val recordReplace: Boolean,
    private val stickerToReplace: DrawableSticker,
    private val downloadId: Ref.ObjectRef<String>
) {
    operator fun invoke(host: StickerViewEditorActivity) {
        if (recordReplace)
            host.onStickerChanged(stickerToReplace)

        host.completeStickerDownload(downloadId.element)
    }
}
