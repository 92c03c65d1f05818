package com.dorderio.core.util

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

private suspend fun copyContentUriToFile(
    stream: InputStream,
    document: DocumentFile?,
    overwriteExistingFile: Boolean,
    file: Ref.ObjectRef<File>,
    tempContentUriFolder: File,
    name: String,
    uri: Uri,
    inaccessibleExternalPath: Ref.ObjectRef<String?>
) = stream.useSuspending {
    // Without a DocumentFile, available() only estimates the remaining bytes and may be less than
    // the full content length.
    val length = document?.length() ?: stream.available().toLong()

    // Move to a numbered subfolder until the name no longer clashes with a different existing file
    var attempt = 0
    // An existing file is reused only when its size and modification time match the document; with
    // no document it never matches.
    while (!overwriteExistingFile && file.element.exists() && (file.element.length() != length || document == null || file.element.lastModified() != document.lastModified()))
        // Each retry uses the next numbered subfolder, e.g. folder/1/name, then folder/2/name.
        file.element = File(File(tempContentUriFolder, (++attempt).toString()).also { it.mkdirs() }, name)

    writeStreamToFile(stream, file.element, uri, document, length)

    Pair(file.element, inaccessibleExternalPath.element)
}
