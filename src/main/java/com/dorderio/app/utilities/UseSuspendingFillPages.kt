package com.dorderio.app.utilities

import java.io.Closeable
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block] on [closeable] and always closes it afterwards. A failure while closing is not rethrown; it is only
 * attached as suppressed to the exception thrown by [block], if any. Cancellation while closing is rethrown.
 */
suspend inline fun <T : Closeable?, R> useSuspendingFillPages(
    closeable: T,
    crossinline block: suspend (T) -> R
): R {
    // Holds whatever block threw so a close failure can be attached to it as suppressed instead of
    // replacing it.
    var exception: Throwable? = null
    try {
        return block(closeable)
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        if (closeable != null) {
            // Close failures are captured as a result rather than thrown, so they never mask the
            // outcome of block.
            val closeResult = try {
                closeable.close()
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // When block succeeded, exception is null and a close failure is dropped silently.
            closeResult.exceptionOrNull()?.let { exception?.addSuppressed(it) }
        }
    }
}
