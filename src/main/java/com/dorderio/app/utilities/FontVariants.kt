package com.dorderio.app.utilities

import java.util.Locale

/*
 * Font styles and Google Fonts variants ("regular", "italic", "700", "700italic") in the forms the
 * editor, the brand kit and the font files use. Weights and display names follow FontStyles.
 */

private val widthNames = listOf(
    "ultracondensed", "extracondensed", "semicondensed", "condensed",
    "semiexpanded", "extraexpanded", "ultraexpanded", "expanded"
)

/**
 * The variant in the Google Fonts form: "400" is "regular", "400italic" is "italic".
 */
fun String.normalizeVariant(): String = fontStyleName(this)

fun String.weightOf(): Int = fontWeight

val String.styleWeightOf: Int get() = fontWeight

fun String.toFontWeight(): Int = fontWeight

/**
 * The weight to load the typeface with; the [width] is part of the file, not of the weight.
 */
@Suppress("UNUSED_PARAMETER")
fun String.typefaceWeight(width: String?): Int = fontWeight

/**
 * The width named in the style, e.g. "condensed" for "Bold Condensed"; null for the normal width.
 */
val String.stretchOf: String?
    get() {
        val compact = lowercase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "")
        return widthNames.firstOrNull { it in compact }
    }

/**
 * The style name of a variant, e.g. "Bold Italic" for "700italic".
 */
fun String.toVariantName(): String = fontStyleDisplayName(null)

val String.styleName: String get() = toVariantName()

fun String.toDisplayName(): String = fontStyleDisplayName(stretchOf)

fun String?.toDisplayStyle(): String = (this ?: "regular").fontStyleDisplayName(this?.stretchOf)

/**
 * Family and style of a font key such as "Roboto:700italic".
 */
fun String.parseFontKey(): Pair<String, String> = familyAndVariant
