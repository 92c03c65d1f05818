/*
 * Copies the input stream into the file stream inside useSuspending.
 */
package com.dorderio.app.model

import com.dorderio.core.util.useSuspending
import java.io.FileOutputStream
import java.io.InputStream

suspend fun copyAudioStream(stream: InputStream, file: FileOutputStream) =
    file.useSuspending { stream.copyTo(it) }
