/*
 * Registers a merged PDF as a completed PDF download and then opens it as a project, returning
 * that project's url.
 */
package com.dorderio.app.network

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.base.getStringRes
import com.dorderio.businesscards.R
import java.io.File

internal class UriLambda(
    private val service: PdfMergeService,
    private val mergedPdf: File,
    private val prefs: SharedPreferences,
) {
    suspend operator fun invoke(): String {
        OnDownload.addCompletedDownload(service, mergedPdf, title = getStringRes(R.string.merge_pdfs), mimeType = "application/pdf")

        // The download is recorded before the project is opened, and both run on the caller's
        // dispatcher; MergedPdfLambda runs this on ioDispatcher.
        return Project.openProjectForPath(mergedPdf.path, service, prefs).url
    }
}
