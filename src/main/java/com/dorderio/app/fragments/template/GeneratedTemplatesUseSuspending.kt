/*
 * Copies an input stream into a file output stream and returns the number of bytes copied, closing
 * the input in every case. The output stream fos is never closed here, so whoever passed it in
 * must close it.
 */
package com.dorderio.app.fragments.template

import java.io.Closeable
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class GeneratedTemplatesUseSuspending(private val closeable: Closeable, private val fos: FileOutputStream) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        var cause: Throwable? = null
        try {
            // closeable must be an InputStream; otherwise the cast throws ClassCastException,
            // which is caught and rethrown after the input is closed.
            return (closeable as InputStream).copyTo(fos)
        } catch (t: Throwable) {
            cause = t
            throw t
        } finally {
            // A failed close is only kept as a suppressed error of a failed copy
            try {
                closeable.close()
            } catch (e: CancellationException) {
                // Cancellation raised by close propagates even after a successful copy, so it
                // replaces the returned byte count.
                throw e
            } catch (e: Throwable) {
                cause?.addSuppressed(e)
            }
        }
    }
}
