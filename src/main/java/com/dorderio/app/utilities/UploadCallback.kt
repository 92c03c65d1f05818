/*
 * Settles one upload request from OkHttp's asynchronous callbacks. A successful response hands the
 * shared state to finishTransferFlagged with FileUpload.COMPLETED, while a transport failure or a
 * non-success status is logged and the same state goes to cancelFileUpload. The Ref holders are
 * shared with the code that created them, so a done flag set elsewhere makes both callbacks do
 * nothing.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.error
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

class UploadCallback(
    private val done: Ref.BooleanRef,
    private val logPath: String?,
    private val fallbackInProgress: Ref.BooleanRef,
    private val cachedFile: File,
    private val folder: String,
    private val url: String,
    private val key: String,
    private val fileName: String,
    private val mimeType: String,
    private val userId: String,
    private val hash: String,
    private val projectId: String,
    private val progressValue: Ref.FloatRef,
    private val progress: (Float) -> Boolean,
    private val completion: ((FileUpload, String?, String?, Boolean) -> Unit),
    private val call: Ref.ObjectRef<Call?>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (!done.element) {
            // The !! requires a non-null logPath on this path, or it throws.
            handleUploadFailure(e, logPath!!, false)

            // this.call is the shared Ref field, not the Call parameter that shadows it.
            cancelFileUpload(fallbackInProgress, cachedFile, folder, url, key, logPath, fileName, mimeType, userId, hash, projectId, progressValue, progress, completion, this.call)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response after whichever branch runs, including after the body has been
        // read.
        response.use { when {
            done.element -> Unit  // Nothing left to do once the upload is done
            response.isSuccessful -> finishTransferFlagged(fallbackInProgress, done, logPath, completion, cachedFile, FileUpload.COMPLETED, url, key)
            else -> {
                // For example, a 403 logs its code plus the body on one line, cut to 500
                // characters.
                error(Exception("Upload failed with error, ${response.code} for $logPath: ${formatResponseBody(response.body?.string())}"))
                cancelFileUpload(fallbackInProgress, cachedFile, folder, url, key, logPath, fileName, mimeType, userId, hash, projectId, progressValue, progress, completion, this@UploadCallback.call)
            }
        } }
    }
}

/** A response body as the log shows it: on one line, and cut short when long. */
private fun formatResponseBody(body: String?): String =
    body?.replace('\n', ' ')?.let { if (it.length > 500) it.take(500) + "…" else it } ?: "(no body)"
