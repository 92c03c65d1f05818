/*
 * Writes a byte-array stream's remaining bytes into the cache file, replacing its old content, and
 * returns the byte count.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.useSuspending
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream

suspend inline fun ByteArrayInputStream.writeToCache(cache: File): Long = useSuspending { bis ->
    bis.copyStream(FileOutputStream(cache))
}
