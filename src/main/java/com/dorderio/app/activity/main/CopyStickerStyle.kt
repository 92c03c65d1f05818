package com.dorderio.app.activity.main

import android.graphics.Rect
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withActivity

suspend fun copyStickerStyle(sticker: DrawableSticker, selectedSticker: Sticker, activityRef: WeakRefHolder<StickerViewEditorActivity>): Boolean {
  val selectedDrawable = selectedSticker as DrawableSticker
  sticker.setStyle(selectedDrawable.getStyle())
  // The clip rect is copied so the two stickers never share one mutable Rect.
  sticker.clipRect = selectedDrawable.clipRect?.let { Rect(it) }

  sticker.fillColor = selectedDrawable.fillColor
  sticker.strokeColor = selectedDrawable.strokeColor
  sticker.strokeWidth = selectedDrawable.strokeWidth

  // Tags are rebuilt one by one so later edits to either sticker's tags stay apart.
  sticker.tags = selectedDrawable.tags?.map { DrawableSticker.StickerTag(
    it.id, it.key, it.value, it.stroke
  ) }

  sticker.refreshSvg(null, null)

  // The view steps are skipped if the activity is gone, yet true is still returned.
  activityRef.withActivity {
    stickerView.addSticker(sticker)
    stickerView.applyTransform(sticker, selectedSticker.getTransform())
    // Moves by the layer difference so the copy ends at the selected sticker's layer index.
    stickerView.moveLayer(sticker, selectedSticker.getLayerIndex() - sticker.getLayerIndex())
    stickerView.invalidate()
  }

  return true
}
