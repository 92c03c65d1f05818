package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Project

/** PDF uploads say "processing" rather than "uploading" unless the remote config asks for upload wording. */
fun shouldShowProcessing(): Boolean = !prefersUploadWording

/**
 * Records that the PDF at [path] now lives on the server at [fileUrl]: how it was prepared
 * ([flattened]), when it was last changed ([lastModified], 0 for a first upload) and which local
 * file it came from. An [existingProject] (not one only sent for conversion, [forConversion]) moves
 * to the new URL; the records of a [reuploadedUrl] it replaces are dropped.
 */
fun notifyUploadedToServer(
    context: Context,
    existingProject: Project?,
    fileUrl: String,
    path: String,
    lastModified: Long,
    flattened: Boolean,
    forConversion: Boolean,
    reuploadedUrl: String?,
    prefs: SharedPreferences
) {
    val editor = prefs.edit()
    if (reuploadedUrl != null && reuploadedUrl != fileUrl) {
        editor.remove(AppConfig.PREFS_KEY_PDF_FLATTENED_FOR_URL + reuploadedUrl)
            .remove(AppConfig.PREFS_KEY_PDF_MODIFIED_FOR + reuploadedUrl)
            .remove("prefsKeyPdfFilePathForUrl_$reuploadedUrl")
    }
    editor.putBoolean(AppConfig.PREFS_KEY_PDF_FLATTENED_FOR_URL + fileUrl, flattened)
    if (lastModified > 0L) editor.putLong(AppConfig.PREFS_KEY_PDF_MODIFIED_FOR + fileUrl, lastModified)
    else editor.remove(AppConfig.PREFS_KEY_PDF_MODIFIED_FOR + fileUrl)
    editor.putString("prefsKeyUrlForPath_$path", fileUrl)
        .putString("prefsKeyPdfFilePathForUrl_$fileUrl", path)
        .apply()

    if (existingProject != null && !forConversion) {
        existingProject.url = fileUrl
        Project.save(existingProject, context, prefs)
    }
}
