/*
 * Decodes an inline Base64 thumbnail string into a bitmap, writes it to thumbFile, and then hands
 * it to the row on the main dispatcher. BindImageTask runs decodeThumbnail inside
 * withContext(ioDispatcher). Any failure other than cancellation is logged, and the row falls back
 * to updateThumbView with the original string.
 */
package com.dorderio.app.fragments.editor

import android.graphics.BitmapFactory
import android.util.Base64
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

internal class ThumbnailDecodeTask(
    private val thumbnail: String,
    private val thumbFile: File,
    private val item: EditorElement,
    private val position: Int,
    private val holder: Layers.ViewHolder
) {

    suspend fun CoroutineScope.decodeThumbnail() {
        var failed = false

        try {
            // Takes the text after the first comma. With no comma, indexOf gives -1, so
            // substring(0) keeps the whole string.
            thumbnail.substring(thumbnail.indexOf(',') + 1).let { base64 ->
                verbose("base64 substring: $base64")
                Base64.decode(base64, Base64.DEFAULT).let { bytes ->
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { bitmap ->
                        if (bitmap != null) {
                            // A null bitmap, from bytes that are not an image, is not saved but is
                            // still passed to applyGeneratedThumb.
                            withContext(ioDispatcher) {
                                FileOutputStream(thumbFile).use { out ->
                                    saveBitmap(out, bitmap, item)
                                }
                            }
                        }

                        withContext(mainDispatcher) {
                            applyGeneratedThumb(position, holder, bitmap, item, thumbFile)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops instead of falling back.
            if (e is CancellationException) throw e
            logThrowable(3, e)
            failed = true
        }

        // The fallback runs outside the catch block, on the main dispatcher, because it touches
        // views.
        if (failed) {
            withContext(mainDispatcher) {
                updateThumbView(position, holder, thumbnail, item)
            }
        }
    }
}

/**
 * Writes the decoded thumbnail of [item] to [out]: a background has no transparency and is stored
 * as JPEG, other elements as PNG so their transparent parts stay.
 */
private fun saveBitmap(out: java.io.OutputStream, bitmap: android.graphics.Bitmap, item: EditorElement) {
    if (item.type == com.dorderio.app.model.ElementType.background)
        // Quality 90 applies only to the JPEG branch.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
    else
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
}
