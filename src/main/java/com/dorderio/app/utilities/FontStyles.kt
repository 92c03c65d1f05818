package com.dorderio.app.utilities

import android.graphics.Typeface
import java.util.Locale

/**
 * Font style names, in both forms the app meets: Google Fonts variants ("regular", "italic",
 * "700", "700italic") and style names of uploaded fonts ("SemiBold Italic"). A width
 * ("condensed", "expanded") may be kept next to the style.
 */

private val namedWeights = linkedMapOf(
    "extralight" to 200, "ultralight" to 200, "semibold" to 600, "demibold" to 600,
    "extrabold" to 800, "ultrabold" to 800, "thin" to 100, "hairline" to 100, "light" to 300,
    "regular" to 400, "normal" to 400, "book" to 400, "medium" to 500, "bold" to 700,
    "heavy" to 900, "black" to 900
)

private fun String.compact() = lowercase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "")

/** The weight of a style: 700 for "700italic" or "Bold", 400 for "regular" or "italic". */
val String.fontWeight: Int
    get() {
        Regex("""\d{3}""").find(this)?.let { return it.value.toInt() }
        val name = compact()
        return namedWeights.entries.firstOrNull { name.contains(it.key) }?.value ?: 400
    }

private val String.isSlanted: Boolean get() = compact().let { "italic" in it || "oblique" in it }

/** The Typeface style (bold and/or italic) closest to the style. */
val String.fontStyle: Int
    get() = when {
        fontWeight >= 600 && isSlanted -> Typeface.BOLD_ITALIC
        fontWeight >= 600 -> Typeface.BOLD
        isSlanted -> Typeface.ITALIC
        else -> Typeface.NORMAL
    }

/** The style's weight, which text measurement uses. */
fun fontMetricFor(style: String): Int = style.fontWeight

/** The Google Fonts variant of a weight and slant written as "400", "700italic" or "400oblique". */
fun fontStyleName(style: String): String {
    val weight = style.fontWeight
    val slanted = style.isSlanted
    return when {
        weight == 400 && slanted -> "italic"
        weight == 400 -> "regular"
        slanted -> "${weight}italic"
        else -> "$weight"
    }
}

/** The style together with a width other than the normal one, as fonts with widths key their files. */
fun fontStyleOf(variant: String, width: String?): String =
    if (width.isNullOrEmpty() || width.equals("normal", ignoreCase = true)) variant else "${variant}_$width"

/** How a style is shown to the user, e.g. "Semi Bold Italic" or "Bold Condensed". */
fun String.fontStyleDisplayName(width: String?): String {
    val weightName = when (fontWeight) {
        100 -> "Thin"
        200 -> "Extra Light"
        300 -> "Light"
        500 -> "Medium"
        600 -> "Semi Bold"
        700 -> "Bold"
        800 -> "Extra Bold"
        900 -> "Black"
        else -> if (isSlanted) "" else "Regular"
    }
    val widthName = width?.takeUnless { it.isEmpty() || it.equals("normal", ignoreCase = true) }
        ?.replaceFirstChar { it.titlecase(Locale.ROOT) }
    return listOfNotNull(weightName.ifEmpty { null }, "Italic".takeIf { isSlanted }, widthName).joinToString(" ")
}

/** Family and variant of a font label such as "Roboto:700italic"; the variant defaults to "regular". */
val String.familyAndVariant: Pair<String, String>
    get() {
        val separator = when {
            ':' in this -> ":"
            " - " in this -> " - "
            else -> return trim() to "regular"
        }
        return substringBeforeLast(separator).trim() to substringAfterLast(separator).trim().ifEmpty { "regular" }
    }
