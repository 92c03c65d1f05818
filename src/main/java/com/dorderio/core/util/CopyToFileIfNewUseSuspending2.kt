/*
 * Hands this stream, the target file, the uri, the document and a size to writeStreamToFile.
 */
package com.dorderio.core.util

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream

private suspend fun InputStream.copyToFileIfNewUseSuspending(output: File, uri: Uri, doc: DocumentFile?) {
    useSuspending {
        // Takes the document's length when there is a document; otherwise available(), which
        // counts only the bytes readable right now.
        val fileSize = doc?.length() ?: it.available().toLong()

        writeStreamToFile(it, output, uri, doc, fileSize)
    }
}
