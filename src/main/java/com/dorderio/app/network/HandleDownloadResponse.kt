/*
 * Routes a server status for a project's PDF into PdfMergeService's merge bookkeeping. On 200 it
 * either saves the PDF locally and continues through checkProjectDownload, or records the existing
 * local file. On 403 it hands over to reupload. Any other status, null included, records an empty
 * URL so the merge's completion check still counts the project.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.downloadProjectPdf
import java.io.File
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

// Returns true only while the PDF is still being saved from the connection
suspend fun handleDownloadResponse(connection: HttpURLConnection?, status: Int?, project: Project, service: PdfMergeService, projectsFound: List<Project>, failed: Ref.BooleanRef, intent: Intent, urls: MutableMap<Project, String>, deviceStorageSp: SharedPreferences): Boolean {
    val file = File(project.localFilePath)

    return if (status == 200) {
        // For example, a file present on disk but with zero pages is fetched again.
        if (!file.exists() || project.pages.isEmpty()) {
            service.downloadProjectPdf(
                project, true, connection,
                setPageCount = {
                    checkProjectDownload(
                        project = it,
                        project1 = project,
                        failed = failed,
                        service = service,
                        intent = intent,
                        projects = projectsFound,
                        urls = urls
                    )
                }
            )
            true
        } else {
            service.recordLocalFile(project, urls, projectsFound, failed, service)
            false
        }
    } else if (status == 403) {
        reupload(
            failed,
            service,
            deviceStorageSp,
            project,
            urls,
            projectsFound,
            intent,
            file,
            projectsFound,
            project.uploadKey
        )
        false
    } else {
        // Empty URLs mark the project as recorded, but merge leaves them out of pdf_list.
        service.recordUrl(project, urls, projectsFound, failed, service, "")
        false
    }
}
