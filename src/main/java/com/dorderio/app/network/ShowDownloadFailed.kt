/*
 * Posts a delayed failure event, picking a command and adding a retry status when a URL exists.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent

internal fun showDownloadFailed(onDownload: OnDownload?, firmwareError: Boolean, url: String?, errorMessage: String) {
    // A print order takes precedence; a firmware error reports cmdFileDownloaded instead of
    // failure.
    val command = when {
        onDownload?.printOrder != null -> "cmdPrintPdfDownloadFail"
        firmwareError -> "cmdFileDownloaded"
        else -> "cmdFileDownloadFail"
    }

    // Without a URL no status is attached; the status itself always reports failure.
    val fileStatus = url?.let {
        FileTransferEvent(
            "cmdFileDownloadFail",
            url,
            0,
            100,
            false,
            false,
            errorMessage,
            FileAction.RETRY
        )
    }
    BusEvent(command, url, data = fileStatus).postDelayed()
}
