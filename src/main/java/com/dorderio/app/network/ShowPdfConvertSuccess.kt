/*
 * Posts a delayed cmdPdfConvertSuccess event with the given transfer status.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent

internal fun showPdfConvertSuccess(fileStatus: FileTransferEvent) {
    BusEvent("cmdPdfConvertSuccess", fileStatus).postDelayed()
}
