package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL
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

/**
 * The local copy of [uri], which [intent] brought: a web address is downloaded ([onDownloadStarted]
 * gets it first), a content URI copied into [tempContentUriFolder] under its own name ([onFileName]
 * gets the name), and a file URI used as it is. Also returns the original path where the URI names
 * one. The file is null when nothing could be read; with [silent] that failure is not logged.
 */
suspend fun Context.resolveFile(
    intent: Intent,
    uri: Uri,
    tempContentUriFolder: File,
    silent: Boolean = false,
    onFileName: (String) -> Unit = {},
    onDownloadStarted: ((String) -> Unit)? = null
): Pair<File?, String?> = withContext(Dispatchers.IO) {
    try {
        when (uri.scheme) {
            "file" -> File(uri.path!!) to uri.path
            "http", "https" -> {
                val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "download"
                withContext(Dispatchers.Main) { onFileName(name); onDownloadStarted?.invoke(uri.toString()) }
                tempContentUriFolder.mkdirs()
                val file = Ref.ObjectRef<File>().apply { element = File(tempContentUriFolder, name) }
                copyContentUriToFile(URL(uri.toString()).openStream(), null, true, file, tempContentUriFolder, name, uri, Ref.ObjectRef<String?>())
            }
            else -> {
                val document = DocumentFile.fromSingleUri(this@resolveFile, uri)
                val name = (document?.name ?: uri.lastPathSegment ?: intent.type?.substringAfter('/')?.let { "file.$it" } ?: "file")
                    .substringAfterLast('/').takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "file"
                withContext(Dispatchers.Main) { onFileName(name) }
                tempContentUriFolder.mkdirs()
                val stream = contentResolver.openInputStream(uri) ?: return@withContext null to null
                val file = Ref.ObjectRef<File>().apply { element = File(tempContentUriFolder, name) }
                copyContentUriToFile(stream, document, false, file, tempContentUriFolder, name, uri, Ref.ObjectRef<String?>())
            }
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!silent) logException(e)
        null to null
    }
}
