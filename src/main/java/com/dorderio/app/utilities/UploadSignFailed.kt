/*
 * Handles a failed signing response for an upload. It logs a warning with the response status and
 * the log path, then hands every upload detail, the shared progress and fallback holders, and the
 * call reference to cancelFileUpload.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult
import com.dorderio.core.util.warn
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.Call
import org.json.JSONObject

internal fun uploadSignFailed(
    response: ApiResult<JSONObject>,
    logPath: String,
    fallbackInProgress: Ref.BooleanRef,
    cachedFile: File,
    folder: String,
    url: String,
    key: String,
    fileName: String,
    mimeType: String,
    userId: String,
    hash: String,
    projectId: String?,
    progressValue: Ref.FloatRef,
    progress: ((Float) -> Boolean)?,
    completion: ((FileUpload, String, String?, Boolean) -> Unit)?,
    call: Ref.ObjectRef<Call?>
) {
    warn("Could not sign upload, ${response.status}: $logPath")
    cancelFileUpload(fallbackInProgress, cachedFile, folder, url, key, logPath, fileName, mimeType, userId, hash, projectId, progressValue, progress, completion, call)
}
