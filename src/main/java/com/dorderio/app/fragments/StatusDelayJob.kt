/*
 * Processes a status event's raw PDF after 100 ms, only if user action is expected and the toolbar
 * activity is running.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.delay

class StatusDelayJob(
  private val files: ConvertFiles,
  private val status: FileTransferEvent,
  private val toolbarActivity: ToolbarActivity,
  private val convertAction: PdfConvertService.Action
) {
  suspend fun run() {
    val pdf = files.getRawPdf(status.uri)

    if (status.expectUserAction && pdf != null) {
      delay(100L)

      if (toolbarActivity.running) {
        files.processProject(convertAction, pdf)
        // Notifications are cancelled one second after processing is called.
        delay(1000L)
        files.cancelNotifications(status)
      }
    }
  }
}
