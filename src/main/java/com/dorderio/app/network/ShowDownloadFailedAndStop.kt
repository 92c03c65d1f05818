/*
 * Shows a failure notification naming the download and carrying its retry URL, then ends this
 * start request by calling stopSelf with its startId.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

internal fun DownloadMonitorService.showDownloadFailedAndStop(
    intent: Intent,
    retryUrl: String,
    retryName: String?,
    startId: Int
) {
    showFailureNotification(
        intent,
        retryUrl,
        getStringWithArgs(R.string.failed_to_download_s, retryName!!)
    )

    stopSelf(startId)
}
