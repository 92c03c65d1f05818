/*
 * Posts a delayed download-failure event; a non-null print order selects the print-PDF command.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent

internal fun postDownloadFailed(onDownload: OnDownload?) {
    BusEvent(
        if (onDownload?.printOrder != null) "cmdPrintPdfDownloadFail"
        else "cmdFileDownloadFail"
    ).postDelayed()
}
