/*
 * Constructs a TextSticker off the calling thread, on the background dispatcher, from an element's
 * settings, text and fill color.
 */
package com.dorderio.app.model

import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.withDispatcher
import kotlin.math.roundToInt

object TextStickerFactory {

    suspend fun create(
        staticTarget: StickerElements.StickerTarget?,
        element: EditorElement
    ): TextSticker? {
        return withDispatcher(backgroundDispatcher()) {
            // With a static target the sticker is built without explicit dimensions; otherwise
            // size must be non-null and is rounded, e.g. 120.5 by 40.4 becomes 121 by 40.
            if (staticTarget != null)
                TextSticker(
                    element.textSettings!!,
                    element.text!!,
                    element.fillColor!!
                )
            else
                TextSticker(
                    element.textSettings!!,
                    element.text!!,
                    element.fillColor!!,
                    element.size!!.width.roundToInt(),
                    element.size!!.height.roundToInt()
                )
        }
    }
}
