package com.dorderio.app.utilities

import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Uploads [file] of [type] into [folder] (see [uploadFileToS3]); [logUrl] lets the file's URL
 * appear in logs. [onProgress] gets the fraction done and answers whether to go on; [onComplete]
 * gets the final state and URLs. Returns the URL the file will have, or null.
 */
fun CoroutineScope.uploadFile(
    file: File,
    type: String?,
    folder: String,
    logUrl: Boolean,
    confirmedExtension: String?,
    onProgress: ((Float) -> Boolean)?,
    onComplete: ((FileUpload, String, String, Boolean) -> Unit)?
): String? = uploadFileToS3(file, type, folder, logUrl, confirmedExtension, progress = onProgress, completion = onComplete)
