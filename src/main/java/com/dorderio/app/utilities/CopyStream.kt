/*
 * Copies an entire input stream into a file stream and closes the input afterwards.
 */
package com.dorderio.app.utilities

import java.io.FileOutputStream
import java.io.InputStream

@Suppress("BlockingMethodInNonBlockingContext")
fun InputStream.copyStreamToFile(
    dest: FileOutputStream
) = use {
    // copyTo returns the byte count, which becomes the function's result.
    copyTo(dest)
}
