/*
 * When invoked, shows a download failure through the service for the bound intent and request id.
 * The message is built from the failed_to_download_s string with the project's title.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

class ReportDownloadFailure(
    private val service: DownloadProjectService,
    private val intent: Intent,
    private val requestId: String,
    private val project: Project,
) {
    suspend operator fun invoke() {
        service.showFailure(
            intent,
            requestId,
            getStringWithArgs(
                R.string.failed_to_download_s,
                project.title
            )
        )
    }
}
