/*
 * Decides what follows a project PDF download. A non-null result records the originally requested
 * project through the service's local-file path; null marks the merge as failed and shows a
 * missing-file error.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import kotlin.jvm.internal.Ref

suspend fun checkProjectDownload(project: Project?, project1: Project, failed: Ref.BooleanRef, service: PdfMergeService, intent: Intent, projects: List<Project>, urls: MutableMap<Project, String>) {
    if (project != null)
        service.recordLocalFile(project1, urls, projects, failed, service)
    else {
        // The flag is a shared reference, so the rest of the merge request sees this failure.
        failed.element = true
        service.showFailure(
            intent,
            projects.toString(),
            getStringRes(R.string.to_fix_this_please_download_a_copy_from_the_server),
            R.string.the_selected_file_seems_to_be_missing
        )
    }
}
