/*
 * Builds what a format tab shows from a LayoutFormat: the title falls back to the name or empty
 * text, a blank description or type name becomes null, and the icon comes from words found in the
 * format key.
 */
package com.dorderio.app.utilities

import androidx.annotation.DrawableRes
import com.dorderio.app.model.LayoutFormat
import com.dorderio.businesscards.R

/**
 * What a format tab shows: an icon (0 for none), its title, a tooltip description and a caption.
 */
class FormatLabel(
    @DrawableRes val icon: Int,
    val title: String,
    val description: String?,
    val caption: String?
) {
    companion object {
        fun from(format: LayoutFormat): FormatLabel = FormatLabel(
            icon = iconFor(format.key),
            title = (format.title as String?)?.takeIf { it.isNotEmpty() } ?: (format.name as String?).orEmpty(),
            description = (format.description as String?)?.takeIf { it.isNotEmpty() },
            caption = (format.typeName as String?)?.takeIf { it.isNotEmpty() }
        )

        @DrawableRes
        private fun iconFor(key: String?): Int {
            // A null key becomes empty and matches no word, giving 0 (no icon); upper-casing lets
            // "social_post" match "SOCIAL".
            val k = key.orEmpty().uppercase()
            // The first matching branch wins, so a key such as "print_video" gets the print icon,
            // not the play icon.
            return when {
                "PRINT" in k -> R.drawable.ic_print_24dp
                "VIDEO" in k || "GIF" in k -> R.drawable.ic_play_24dp
                "PDF" in k || "DOC" in k -> R.drawable.ic_picture_as_pdf_24dp
                "SOCIAL" in k || "POST" in k -> R.drawable.ic_share_24dp
                "CUSTOM" in k -> R.drawable.ic_edit_24dp
                else -> 0
            }
        }
    }
}
