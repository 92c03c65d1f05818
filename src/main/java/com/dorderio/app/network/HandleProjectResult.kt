/*
 * A found project continues to uploadAndMerge; a null result records the requested project with an
 * empty URL, so completion still counts it.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Ref

suspend fun handleProjectResult(project: Project?, project1: Project, service: PdfMergeService, projectsFound: List<Project>, urls: MutableMap<Project, String>, failed: Ref.BooleanRef) {
    if (project != null)
        uploadAndMerge(service, projectsFound, urls, failed, project)
    else
        service.recordUrl(project1, urls, projectsFound, failed, service, "")
}
