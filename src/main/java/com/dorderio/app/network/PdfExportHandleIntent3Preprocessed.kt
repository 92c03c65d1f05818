/*
 * Resumes the flow after preprocessing by handing the preprocessed file, which may be null,
 * straight to processPdf with the same arguments.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import java.io.File

internal suspend fun PdfExportService.handleIntent3Preprocessed(
    file: File?,
    intent: Intent,
    project: Project,
    flatten: Boolean,
    forConversion: Boolean,
    url: String,
    prefs: SharedPreferences
) {
    processPdf(intent, project, flatten, forConversion, url, prefs, file)
}
