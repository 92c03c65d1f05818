/*
 * Posts a delayed cmdPrintPdfDownloaded event whose data is the download's print order.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent

internal fun showPrintPdfDownloaded(onDownload: OnDownload) {
    BusEvent("cmdPrintPdfDownloaded", data = onDownload.printOrder).postDelayed()
}
