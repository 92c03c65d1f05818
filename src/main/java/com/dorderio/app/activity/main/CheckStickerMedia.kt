/*
 * Returns true only when a drawable sticker with this id still holds this media and the activity
 * is alive; otherwise a pending id is removed and progress updated on the main dispatcher.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

suspend fun StickerViewEditorActivity.checkStickerMedia(stickerId: String, mediaId: String): Boolean {
  if (stickerView.stickers.any { it.id == stickerId && (it as? DrawableSticker)?.media?.mediaId == mediaId }) {
    return !this.isDestroyed && !this.isFinishing
  } else if (processingStickerIds.remove(stickerId)) {
    withContext(mainDispatcher()) {
      updateProgress(true)
    }
  }

  return false
}
