/*
 * Copies the look of a selected drawable sticker onto another drawable sticker, then, through the
 * weakly held activity, adds the copy with the selected sticker's transform and layer position.
 */
package com.dorderio.app.activity.main

import android.graphics.Rect
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.withActivity

suspend fun copyStickerStyle(sticker: DrawableSticker, selectedSticker: Sticker, activityRef: WeakRefHolder<StickerViewEditorActivity>): Boolean {
  // Throws ClassCastException if the selected sticker is not a DrawableSticker.
  val selectedDrawable = selectedSticker as DrawableSticker
  sticker.alpha = selectedDrawable.alpha
  // A new Rect is made so cropping one sticker later does not change the other.
  sticker.cropRect = selectedDrawable.cropRect?.let { Rect(it) }

  sticker.fillColor = selectedDrawable.fillColor
  sticker.strokeColor = selectedDrawable.strokeColor
  sticker.strokeWidth = selectedDrawable.strokeWidth

  // Tags are rebuilt one by one so the copy owns its own tag list.
  sticker.stickerTags = selectedDrawable.stickerTags?.map { DrawableSticker.StickerTag(
    it.index, it.color, it.opacity, it.strokeOpacity
  ) }?.toMutableList()

  activityRef.withActivity {
    // The SVG is drawn again with the copied colours before the copy is shown.
    sticker.invalidate(this) { }
    stickerView.addSticker(sticker)
    sticker.matrix.set(selectedSticker.matrix)
    // Moves the copy to the selected sticker's layer index.
    stickerView.reorderSticker(sticker, stickerView.indexOf(selectedSticker))
    stickerView.invalidate()
  }

  // Returns true whether or not the activity block ran.
  return true
}
