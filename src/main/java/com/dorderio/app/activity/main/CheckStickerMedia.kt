package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

suspend fun StickerViewEditorActivity.checkStickerMedia(stickerId: String, mediaId: String): Boolean {
  if (stickerView.stickers.any { it.getId() == stickerId && (it as? DrawableSticker)?.media?.getMediaId() == mediaId }) {
    // A matching sticker counts only while the activity is still alive.
    return !this.isDestroyed && !this.isFinishing
  } else if (pendingStickerIds.remove(stickerId)) {
    withContext(mainDispatcher()) {
      refreshProgress(true)
    }
  }

  return false
}
