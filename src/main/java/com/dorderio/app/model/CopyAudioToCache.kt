/*
 * Copies the stream given as ins into the cache file, replacing its contents, and returns the byte
 * count from copyTo.
 */
package com.dorderio.app.model

import com.dorderio.core.util.useSuspending
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

suspend fun copyAudioToCache(
    ins: Closeable,
    cache: File
): Long = ins.useSuspending { source ->
    val input = source as InputStream
    FileOutputStream(cache).useSuspending { output -> input.copyTo(output) }
}
