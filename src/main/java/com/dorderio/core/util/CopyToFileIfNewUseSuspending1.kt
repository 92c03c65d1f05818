/*
 * Casts the output to a file output stream, copies this stream into it and returns the number of
 * bytes copied.
 */
package com.dorderio.core.util

import java.io.Closeable
import java.io.FileOutputStream
import java.io.InputStream

private suspend fun InputStream.copyToFileIfNewUseSuspending(output: Closeable): Long = (output as FileOutputStream).useSuspending { copyTo(it) }
