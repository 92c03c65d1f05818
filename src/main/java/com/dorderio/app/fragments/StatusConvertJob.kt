/*
 * Looks up the raw PDF for the status event's URI and, only if one is found, processes it with the
 * given convert action.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.network.PdfConvertService

class StatusConvertJob(
  private val files: ConvertFiles,
  private val status: FileTransferEvent,
  private val convertAction: PdfConvertService.Action
) {
  suspend fun run() {
    files.getRawPdf(status.uri)?.let { pdf ->
      files.processProject(convertAction, pdf)
    }
  }
}
