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
