/*
 * Compresses a bitmap to JPEG at quality 90 into the given stream, which must be a
 * FileOutputStream, then closes it if present. A failure in close() is attached to any exception
 * write() threw, so the original error stays primary.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

class JpegBitmapWriter(private val closeable: Closeable?, private val bitmap: Bitmap) {

    fun write(): Boolean {
        var primary: Throwable? = null
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, closeable as FileOutputStream)
        } catch (t: Throwable) {
            primary = t
            throw t
        } finally {
            closeSafely(primary)
        }
    }

    private fun closeSafely(primary: Throwable?) {
        // A failure in close() is attached to the primary exception, or dropped when there is none.
        if (closeable == null) return
        try {
            closeable.close()
        } catch (t: CancellationException) {
            // Cancellation raised by close() propagates instead of being suppressed.
            throw t
        } catch (t: Throwable) {
            primary?.addSuppressed(t)
        }
    }
}
