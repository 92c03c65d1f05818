package com.dorderio.app.utilities

import android.graphics.Bitmap
import java.io.Closeable
import java.util.concurrent.CancellationException

/**
 * Runs [block] and closes the receiver afterwards; a failure to close is attached as suppressed
 * to the block's exception and otherwise ignored.
 */
suspend inline fun Closeable?.useSuspendingBlock(block: suspend (Closeable?) -> Bitmap): Bitmap {
    var exception: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        if (this == null) {
            // Do nothing
        } else {
            try {
                close()
            } catch (closeException: CancellationException) {
                throw closeException
            } catch (closeException: Throwable) {
                // Closing errors are kept only when the block already failed; after a successful
                // block they are dropped and the bitmap is still returned.
                exception?.addSuppressed(closeException)
            }
        }
    }
}
