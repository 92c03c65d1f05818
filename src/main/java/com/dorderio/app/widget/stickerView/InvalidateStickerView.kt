/*
 * A private extension that only calls this sticker view's own invalidate method.
 */
package com.dorderio.app.widget.stickerView

private fun StickerView.invalidateStickerView() = invalidate()
