package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep7(
    private val sticker: DrawableSticker,
    private val downloadId: Ref.ObjectRef<String>
) {
    /**
     * Success path for an add: the sticker goes onto the view before finishDownload, not
     * releaseDownload.
     */
    operator fun invoke(host: StickerViewEditorActivity) {
        host.stickerView.addSticker(sticker)
        host.finishDownload(downloadId.element)
    }
}
