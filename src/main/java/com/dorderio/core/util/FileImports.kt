package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import androidx.lifecycle.LifecycleOwner
import com.dorderio.core.activity.ToolbarActivity
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/*
 * Bringing a file someone shares with the app (an intent's data or stream, a content or file URI,
 * or a web link) into the app's own storage.
 *
 * The result pairs the local file with the original location when the original could not be used
 * directly (a content URI or a link, or a file that was copied); it is null when the original file
 * itself is used. Status callbacks run on the main thread.
 */

private class ImportedContent(val file: File?, val originalPath: String?, val mimeType: String?)

private val importClient by lazy { OkHttpClient() }

private fun Context.displayNameOf(uri: Uri): String? =
    when (uri.scheme?.lowercase(Locale.ROOT)) {
        "content" -> try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            logIt(Log.WARN, e)
            null
        }
        else -> null
    } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }

private fun Context.mimeTypeOf(uri: Uri, name: String): String? =
    (if (uri.scheme.equals("content", true)) contentResolver.getType(uri) else null)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))

private fun InputStream.copyWithProgress(output: OutputStream, total: Long, onProgress: ((Int) -> Unit)?) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copied = 0L
    var lastPercent = -1
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        copied += read
        if (onProgress != null && total > 0) {
            val percent = (copied * 100 / total).toInt()
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(percent)
            }
        }
    }
}

private suspend fun importOnMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

/**
 * Copies [source] into [destination] (a directory gets a file named after the source; a file takes the
 * source's extension). A readable local file is used in place when [useOriginal] holds.
 */
private suspend fun Context.importContent(
    source: Uri?,
    destination: File,
    useOriginal: Boolean = false,
    deleteExisting: Boolean = true,
    deleteSource: Boolean = false,
    requirePdf: Boolean = false,
    fallbackDestination: File? = null,
    downloadDir: File? = null,
    onName: ((String) -> Unit)? = null,
    onExtension: ((String) -> Unit)? = null,
    onCall: ((Call) -> Unit)? = null,
    onProgress: ((Int) -> Unit)? = null
): ImportedContent = withContext(Dispatchers.IO) {
    if (source == null)
        return@withContext ImportedContent(null, null, null)

    val scheme = source.scheme?.lowercase(Locale.ROOT)
    val name = displayNameOf(source) ?: "file"
    val mimeType = mimeTypeOf(source, name)
    val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)

    onName?.let { importOnMain { it(name) } }
    onExtension?.let { if (extension.isNotEmpty()) importOnMain { it(extension) } }

    if (requirePdf && mimeType != "application/pdf" && extension != "pdf")
        return@withContext ImportedContent(null, null, mimeType)

    if ((scheme == null || scheme == "file") && useOriginal) {
        val original = File(source.path ?: "")
        if (original.isFile && original.canRead())
            return@withContext ImportedContent(original, null, mimeType)
    }

    val isWeb = scheme == "http" || scheme == "https"
    val folder = if (isWeb) downloadDir ?: destination else destination
    var target = if (folder.isDirectory) File(folder, name.replace(File.separatorChar, '_')) else folder
    if (target.exists() && !(deleteExisting && target.delete()))
        target = fallbackDestination ?: target
    // The copy carries the content's extension (from its name, else its MIME type), which callers go by
    val ownExtension = extension.ifEmpty { MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "" }
    if (ownExtension.isNotEmpty() && !target.extension.equals(ownExtension, true)) target = File(target.parentFile, "${target.nameWithoutExtension}.$ownExtension")
    target.parentFile?.mkdirs()

    try {
        if (isWeb) {
            val call = importClient.newCall(Request.Builder().url(source.toString()).build())
            onCall?.let { importOnMain { it(call) } }
            call.execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null)
                    return@withContext ImportedContent(null, source.toString(), mimeType)
                body.byteStream().use { input ->
                    target.outputStream().use { input.copyWithProgress(it, body.contentLength(), onProgress) }
                }
            }
        } else {
            val input = if (scheme == null || scheme == "file") File(source.path ?: "").inputStream()
                        else contentResolver.openInputStream(source)
            if (input == null)
                return@withContext ImportedContent(null, source.toString(), mimeType)
            val total = if (scheme == null || scheme == "file") File(source.path ?: "").length() else -1L
            input.use { i -> target.outputStream().use { i.copyWithProgress(it, total, onProgress) } }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logIt(Log.WARN, e)
        target.delete()
        return@withContext ImportedContent(null, source.toString(), mimeType)
    }

    if (deleteSource) {
        try {
            if (scheme == null || scheme == "file") File(source.path ?: "").delete()
            else if (scheme == "content") contentResolver.delete(source, null, null)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logIt(Log.DEBUG, e)
        }
    }

    ImportedContent(target, if (scheme == null || scheme == "file") source.path else source.toString(), mimeType)
}

private fun Any.scopeForImport(): CoroutineScope = lifecycleScopeOf(this)

// Suspending forms, giving (file, original location)

/**
 * Copies the intent's content (or [uri]) into [outputFile], else [target]. With [showProgress] a
 * toolbar activity shows its main progress meanwhile.
 */
suspend fun <T : Context> T.fileFrom(
    intent: Intent?,
    uri: Uri?,
    target: File,
    showProgress: Boolean = false,
    onFetch: (T.(String) -> Unit)? = null,
    outputFile: File? = null
): Pair<File?, String?> {
    val progressHost = if (showProgress) this as? ToolbarActivity else null
    progressHost?.let { importOnMain { it.setMainProgressVisibility(View.VISIBLE) } }
    try {
        val result = importContent(uri ?: intent?.getIntentUri(), outputFile ?: target, onName = onFetch?.let { { name: String -> it(this, name) } })
        return result.file to result.originalPath
    } finally {
        progressHost?.let { withContext(NonCancellable + Dispatchers.Main) { it.setMainProgressVisibility(View.GONE) } }
    }
}

/**
 * [file] receives the content; when it cannot be replaced, [alternativeFile] does. With
 * [trustedSource] a readable local file is used where it is.
 */
suspend fun <T : Context> T.importFile(
    intent: Intent?,
    uri: Uri? = null,
    file: File,
    trustedSource: Boolean = false,
    deleteExisting: Boolean = false,
    onStatus: ((T, String) -> Unit)? = null,
    onExtension: ((T, String) -> Unit)? = null,
    alternativeFile: File? = null,
    onDownload: ((T, Call) -> Unit)? = null
): Pair<File?, String?> {
    val result = importContent(
        uri ?: intent?.getIntentUri(), file,
        useOriginal = trustedSource,
        deleteExisting = deleteExisting,
        fallbackDestination = alternativeFile,
        onName = onStatus?.let { { name: String -> it(this, name) } },
        onExtension = onExtension?.let { { extension: String -> it(this, extension) } },
        onCall = onDownload?.let { { call: Call -> it(this, call) } }
    )
    return result.file to result.originalPath
}

/** Null when nothing could be copied; [onProgress] gets the percentage copied. */
suspend fun <T : Context> T.copyFromUri(
    intent: Intent?,
    uri: Uri?,
    folder: File,
    image: Boolean = false,
    onProgress: ((T, Int) -> Unit)? = null,
    writeTo: File? = null
): Pair<File?, String?>? {
    val progress = onProgress?.let { callback -> { percent: Int -> postImportProgress { callback(this, percent) } } }
    val result = importContent(uri ?: intent?.getIntentUri(), writeTo ?: folder, onProgress = progress)
    val file = result.file ?: return null
    if (image && result.mimeType?.startsWith("image/") == false)
        logIt(Log.WARN, Exception("Expected an image, got ${result.mimeType} from ${result.originalPath}"))
    return file to result.originalPath
}

private fun Any.postImportProgress(block: () -> Unit) {
    scopeForImport().launch(Dispatchers.Main) { block() }
}

/**
 * The PDF an intent points at. Local files are copied into [fileDir] unless
 * [canAccessOriginalFile]; links are downloaded into [downloadDir]. With [requirePdf] anything but
 * a PDF gives no file.
 */
suspend fun <T : Context> T.fetchPdfFile(
    intent: Intent?,
    fileDir: File,
    canAccessOriginalFile: Boolean = false,
    requirePdf: Boolean = true,
    onFetchingFile: ((String) -> Unit)? = null,
    downloadDir: File? = null,
    onDownloadStarted: ((Call) -> Unit)? = null
): Pair<File?, String?> {
    val result = importContent(
        intent?.getIntentUri(), fileDir,
        useOriginal = canAccessOriginalFile,
        requirePdf = requirePdf,
        downloadDir = downloadDir,
        onName = onFetchingFile,
        onCall = onDownloadStarted
    )
    return result.file to result.originalPath
}

// Callback forms, run in the caller's lifecycle scope; the result (file and MIME type) is delivered
// on the main thread

private fun Context.importInBackground(
    intent: Intent?,
    target: File,
    deleteSource: Boolean,
    onName: ((String) -> Unit)?,
    onCall: ((Call) -> Unit)?,
    onResult: (File?, String?) -> Unit
) {
    val context = this
    scopeForImport().launchLogging(block = {
        val result = context.importContent(intent?.getIntentUri(), target, deleteSource = deleteSource, onName = onName, onCall = onCall)
        importOnMain { onResult(result.file, result.mimeType) }
    })
}

fun <T : LifecycleOwner> T.fileFrom(
    intent: Intent?,
    target: File,
    deleteSourceOnSuccess: Boolean = false,
    onFetchingFile: ((String) -> Unit)? = null,
    onDownloadStarted: ((Call) -> Unit)? = null,
    onFileHandled: (File?, String?) -> Unit
) {
    val context = this as? Context ?: return onFileHandled(null, null)
    context.importInBackground(intent, target, deleteSourceOnSuccess, onFetchingFile, onDownloadStarted, onFileHandled)
}

/** Copies into a file named after the source inside [targetDir]. */
fun Context.fileFrom(
    intent: Intent?,
    targetDir: File,
    deleteSource: Boolean,
    onFetching: ((String) -> Unit)? = null,
    onCall: ((Call) -> Unit)? = null,
    callback: (File?, String?) -> Unit
) = importInBackground(intent, targetDir, deleteSource, onFetching, onCall, callback)
