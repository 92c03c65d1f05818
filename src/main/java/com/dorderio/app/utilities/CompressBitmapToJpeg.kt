package com.dorderio.app.utilities

import android.graphics.Bitmap
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

internal fun compressBitmapToJpeg(f: Closeable?, bitmap: Bitmap): Boolean {
    var cause: Throwable? = null
    try {
        // Quality 100 is the top of the 0–100 range; any stream other than a FileOutputStream
        // fails the cast.
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, f as FileOutputStream)
    } catch (e: Throwable) {
        cause = e
        throw e
    } finally {
        if (f != null) {
            // A failure to close is only attached to an earlier failure, never thrown on its own
            try {
                f.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // With no earlier failure, a close error is dropped and the compress result is
                // still returned.
                cause?.addSuppressed(e)
            }
        }
    }
}
