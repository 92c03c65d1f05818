package com.dorderio.core.util

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Copies [input] into [file] (the stream is left open) and gives the file the document's
 * modification time, so a later copy of the same [document] can reuse it.
 */
internal fun writeStreamToFile(input: InputStream, file: File, uri: Uri, document: DocumentFile?, length: Long): Long {
    file.parentFile?.mkdirs()
    val copied = FileOutputStream(file).use { input.copyTo(it) }
    if (document != null)
        file.setLastModified(document.lastModified())
    verbose("Copied $uri to $file: $copied of $length bytes")
    return copied
}
