/*
 * A private inline extension on CoroutineScope that forwards every argument unchanged to
 * uploadFileToS3. The two callbacks are marked noinline so they can be passed on as values rather
 * than inlined into the caller.
 */
package com.dorderio.app.utilities

import java.io.File
import kotlinx.coroutines.CoroutineScope

private inline fun CoroutineScope.uploadFileToS3Launch(
    file: File,
    type: String,
    folder: String,
    logUrl: Boolean,
    confirmedExtension: String?,
    projectId: String?,
    bucket: String,
    bucketRootFolder: String,
    noinline progress: ((Float) -> Boolean)?,
    noinline completion: ((fileUpload: FileUpload, url: String?, key: String, fileInFallbackUse: Boolean) -> Unit)?
) = uploadFileToS3(file, type, folder, logUrl, confirmedExtension, projectId, bucket, bucketRootFolder, progress, completion)
