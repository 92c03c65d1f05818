/*
 * Downloads a font file through Fonts.fetch to the given path, creating parent directories first.
 * It then builds a Typeface from the file and posts it to the callback through the handler. The
 * callback gets null when fetching fails or the file cannot be loaded.
 */
package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Handler

import com.dorderio.core.util.logException

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class FetchFontCoroutine(
    private val fontFile: File,
    private val url: String,
    private val handler: Handler,
    private val callback: (font: Typeface?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fontFile.parentFile?.mkdirs()
        val fontFile = Fonts.fetch(fontFile, url)

        val typeface = fontFile?.let {
            try {
                Typeface.createFromFile(it)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            }
        }

        // The callback always runs on the handler's thread, even when the typeface is null.
        handler.post {
            callback(typeface)
        }
    }
}
