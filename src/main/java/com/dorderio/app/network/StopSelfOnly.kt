/*
 * Stops the service only if startId is its latest start request.
 */
package com.dorderio.app.network

internal fun DownloadMonitorService.stopSelfOnly(startId: Int) {
    stopSelf(startId)
}
