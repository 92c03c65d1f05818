/*
 * Writes a bitmap to the stream as PNG at quality 100, sets the item's thumbUrl when compression
 * reports success, and closes the stream on every path.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

private fun compressThumbToPng(stream: FileOutputStream, bitmap: Bitmap, item: EditorElement) {
    var failure: Throwable? = null
    try {
        // A false return leaves thumbUrl unchanged.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            item.thumbUrl = "<data>"
        }
    } catch (t: Throwable) {
        failure = t
        throw t
    } finally {
        // A failure to close is only kept as suppressed on an earlier failure, otherwise ignored
        try {
            stream.close()
        } catch (e: CancellationException) {
            // Cancellation during close is rethrown, not suppressed.
            throw e
        } catch (t: Throwable) {
            failure?.addSuppressed(t)
        }
    }
}
