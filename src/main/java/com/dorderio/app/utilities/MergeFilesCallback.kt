package com.dorderio.app.utilities

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Invokes [callback] without a merged file.
 */
suspend inline fun CoroutineScope.mergeFilesCallback(callback: suspend (File?) -> Unit) {
    // The callback always receives null, so callers must handle a missing merged file.
    callback(null)
}
