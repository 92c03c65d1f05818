/*
 * Tells the completion, if one is set, that the upload failed, with fallback use reported as
 * false.
 */
package com.dorderio.app.utilities

internal fun uploadFileFailedCallback(
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    url: String,
    key: String,
) = completion?.invoke(FileUpload.FAILED, url, key, false)
