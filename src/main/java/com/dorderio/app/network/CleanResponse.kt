package com.dorderio.app.network

/**
 * A response body made fit for a log line: surrounding quotes and control characters removed,
 * runs of white space collapsed and the text cut to [maxLength] characters.
 */
fun cleanResponse(response: String?, maxLength: Int = 1000): String =
    (response ?: "null")
        .removeSurrounding("\"")
        .filter { !it.isISOControl() || it == '\n' }
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(maxLength)
