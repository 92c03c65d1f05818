/*
 * Turns a whitelist check into a call that records this project's URL with the service, along with
 * the shared URL map, project list and failure flag.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Ref

class UploadAndMergeLambda(
    private val project: Project,
    private val url: String,
    private val urls: MutableMap<Project, String>,
    private val projects: List<Project>,
    private val failed: Ref.BooleanRef,
    private val service: PdfMergeService,
) {

    suspend operator fun invoke(whitelisted: Boolean, hasUnmatchedDomain: Boolean) {
        // A blank URL is recorded when the upload is not whitelisted
        service.recordUrl(project, urls, projects, failed, service, if (whitelisted) url else "")
    }
}
