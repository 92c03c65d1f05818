/*
 * When invoked, passes the bound intent and request id to the service's showFailure. The message
 * is the failed_to_download_s string filled in with the project's title.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

class ReportDownloadFailure2(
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
