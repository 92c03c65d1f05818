package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep7(
    private val sticker: DrawableSticker,
    private val downloadId: Ref.ObjectRef<String>
) {
    /**
     * Success path for an add: the sticker goes onto the view before the download is completed.
     */
    operator fun invoke(host: StickerViewEditorActivity) {
        host.stickerView.addSticker(sticker)
        host.completeStickerDownload(downloadId.element)
    }
}
