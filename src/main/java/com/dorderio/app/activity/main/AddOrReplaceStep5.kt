/*
 * Ends a replace whose media may have changed the sticker's type or background removal. It redraws
 * the view and refreshes the editor element only on such a change. It records the change when
 * asked, then completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

class AddOrReplaceStep5(
    private val originalType: DrawableSticker.Type,
    private val stickerToReplace: DrawableSticker,
    private val originallyBackgroundRemoved: Boolean,
    private val media: Media,
    private val recordReplace: Boolean,
    private val downloadId: Ref.ObjectRef<String>
) {
    /**
     * Ends a replace by completing the download.
     */
    operator fun invoke(host: StickerViewEditorActivity) {
        host.stickerView.invalidate()

        // Only refresh the element when its type or background removal state changed
        if (originalType != stickerToReplace.type || originallyBackgroundRemoved != media.backgroundRemoved)
            host.updateElement(host.editorElementOf(stickerToReplace), false)

        if (recordReplace)
            host.onStickerChanged(stickerToReplace)

        // Reads the shared Ref's element when invoke runs, so a value set after construction is
        // the one used.
        host.completeStickerDownload(downloadId.element)
    }
}
