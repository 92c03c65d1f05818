/*
 * Wraps sticker tags as a Kotlin Grouping keyed by hex, for eachCount or fold aggregation.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.collections.Grouping

class StickerTagGrouping(private val source: Iterable<DrawableSticker.StickerTag>) : Grouping<DrawableSticker.StickerTag, String?> {
    override fun sourceIterator(): Iterator<DrawableSticker.StickerTag> = source.iterator()
    /**
     * Tags with a null hex share one null group.
     */
    override fun keyOf(element: DrawableSticker.StickerTag): String? = element.hex
}
