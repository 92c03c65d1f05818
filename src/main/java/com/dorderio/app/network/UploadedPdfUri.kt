/*
 * Stores a non-zero folder id for the PDF's path in preferences, then opens that path as a project
 * and returns its URI string.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.base.putLong
import java.io.File

suspend fun uploadedPdfUri(
    folderId: Long,
    prefs: SharedPreferences,
    pdf: File,
    service: ConvertToPdfService
) = run {
    // A zero id leaves any stored id untouched.
    if (folderId != 0L)
        prefs.putLong("prefsKeyPdfFolderIdForPath_${pdf.path}", folderId)

    Project.openProjectForPath(
        pdf.path,
        service,
        prefs,
        folderId = folderId
    ).toUriString()
}
