/*
 * Hands this sticker view and the new SVG string, in that order, to the callback.
 */
package com.dorderio.app.widget.stickerView

private fun StickerView.applyModifiedSvg(newSvg: String, andDo: (StickerView, String) -> Unit) = andDo(this, newSvg)
