/*
 * Groups sticker tags by their hex value for Kotlin Grouping operations such as eachCount or fold.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.collections.Grouping

private class StickerGrouping(val items: Iterable<DrawableSticker.StickerTag>) : Grouping<DrawableSticker.StickerTag, Any?> {
  override fun sourceIterator() = items.iterator()
  override fun keyOf(element: DrawableSticker.StickerTag) = element.hex
}
