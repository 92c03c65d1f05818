/*
 * Copies an HTTP connection's response body into a file stream and returns the number of bytes
 * copied.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.ioDispatcher
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext

suspend fun HttpURLConnection.copyResponseToFile(
    dest: FileOutputStream
): Long = dest.use {
    // The copy runs on ioDispatcher, and use closes dest afterwards, even if the copy throws.
    withContext(ioDispatcher) {
        inputStream.copyStreamToFile(dest)
    }
}
