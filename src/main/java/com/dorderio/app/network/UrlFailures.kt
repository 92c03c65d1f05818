package com.dorderio.app.network

import com.squareup.picasso.Picasso
import java.io.FileNotFoundException
import java.io.IOException

private val responseCodePattern = Regex("response code: (\\d{3})")

/**
 * The HTTP status a failed URL connection reported: HttpURLConnection throws
 * FileNotFoundException for a missing file (404) and an IOException naming the code
 * ("Server returned HTTP response code: 403 for URL: ...") for other errors. 0 when no response
 * arrived at all.
 */
val IOException.errorCodeOf: Int
    get() = if (this is FileNotFoundException) 404
    else responseCodePattern.find(message.orEmpty())?.groupValues?.get(1)?.toIntOrNull() ?: 0

/** Drops what the image cache holds for this URL, so a link that stopped working is not shown from it. */
fun String.clearCachedUrl() {
    Picasso.get().invalidate(this)
}
