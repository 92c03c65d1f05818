/*
 * Ends the service for startId; newer start requests keep it running.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.stopSelfAfterDownload(startId: Int) = stopSelf(startId)
