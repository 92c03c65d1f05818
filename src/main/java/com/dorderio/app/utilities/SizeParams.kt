package com.dorderio.app.utilities

/**
 * This thumbnail URL with the size segment of [buildSizeParams] (e.g. "small/") put before its file
 * name; unchanged when [sizeParams] is empty or already there.
 */
fun String.withSizeParams(sizeParams: String): String {
    if (sizeParams.isEmpty()) return this
    val queryStart = indexOf('?').takeIf { it >= 0 } ?: length
    val nameStart = lastIndexOf('/', queryStart - 1) + 1
    if (nameStart <= 0 || substring(0, nameStart).endsWith("/$sizeParams")) return this
    return substring(0, nameStart) + sizeParams + substring(nameStart)
}
