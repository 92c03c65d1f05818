/*
 * Ends an upload as canceled by handing the cached file, URL, key, log path and the shared
 * fallback and done flags to finishTransferFlagged.
 */
package com.dorderio.app.utilities

import java.io.File
import kotlin.jvm.internal.Ref

internal fun uploadCanceled(
    url: String,
    key: String,
    fallbackInProgress: Ref.BooleanRef,
    done: Ref.BooleanRef,
    logPath: String,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    cachedFile: File
) =
    finishTransferFlagged(fallbackInProgress, done, logPath, completion, cachedFile, FileUpload.CANCELED, url, key)
