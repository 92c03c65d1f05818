package com.dorderio.app.utilities

import java.io.BufferedWriter

/**
 * Writes one CSS @font-face rule on its own line: [family] in the given [variant] ("regular",
 * "italic", "700", "700italic", ...) loaded from [url].
 */
fun BufferedWriter.writeLine(family: String, variant: String, url: String) {
    val weight = variant.takeWhile { it.isDigit() }.ifEmpty { "400" }
    val style = if (variant.endsWith("italic")) "italic" else "normal"
    write("@font-face { font-family: '$family'; font-style: $style; font-weight: $weight; src: url('$url'); }")
    newLine()
}

/** One @font-face rule for [font] loaded from [url], in its weight, style and stretch. */
fun BufferedWriter.writeFontFace(font: SvgFont, url: String) {
    val style = if (font.italic) "italic" else if (font.oblique) "oblique" else "normal"
    write("@font-face { font-family: '${font.family}'; font-style: $style; font-weight: ${font.weight ?: 400};${font.stretch?.let { " font-stretch: $it;" }.orEmpty()} src: url('$url'); }")
    newLine()
}

/** One @font-face rule for [family] in [variant] loaded from [url], as [writeLine] writes it. */
fun BufferedWriter.writeFamilyFontFace(variant: String, family: String, url: String) = writeLine(family, variant, url)
