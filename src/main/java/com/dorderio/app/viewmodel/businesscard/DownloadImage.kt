/*
 * Finds a sized version of a media image on the IO dispatcher, loads it as a bitmap and saves it
 * as a randomly named .webp file in uploadFolder, returning that file.
 */
package com.dorderio.app.viewmodel.businesscard

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.saveBitmap
import com.dorderio.app.utilities.sized
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun DigitalCardViewModel.Companion.downloadImageRequest(media: Media, preferredSize: String): File = withContext(Dispatchers.IO) {
    val best = media.getBestLargeVersion(preferredSize.removeSuffix("/"))
    val url = best?.url ?: media.url?.sized(preferredSize)
    // A url equal to the original is not fetched here, so the original is loaded only once, in the
    // fallback below.
    val bitmap: Bitmap? = if (url != null && url != media.url) {
        try {
            loadBitmap(url).get()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(6, e)
            null
        }
    } else null

    // Fall back to the original media url when no sized version could be loaded
    saveBitmap(
        bitmap = (bitmap ?: loadBitmap(media.url).get())!!,
        fileName = UUID.randomUUID().toString() + ".webp",
        folder = uploadFolder,
        100
    )
}
