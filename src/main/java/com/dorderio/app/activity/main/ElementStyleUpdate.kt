/*
 * Builds a suspend callback that copies an element's fill colour, stroke colour and stroke width
 * onto a sticker, then always returns false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.WeakRefHolder

private fun ElementStyleUpdate(element: EditorElement): suspend (DrawableSticker, WeakRefHolder<StickerViewEditorActivity>) -> Boolean = { it, c ->
    it.fillColor = element.fillColor
    it.strokeColor = element.strokeColor
    it.strokeWidth = element.strokeWidth
    false
}
