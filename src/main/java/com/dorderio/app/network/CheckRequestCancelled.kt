/*
 * When invoked, asks the service whether the bound request id matches its active notification.
 */
package com.dorderio.app.network

class CheckRequestCancelled(
    private val service: DownloadProjectService,
    private val requestId: String,
) {
    suspend operator fun invoke() = service.matchesActiveNotification(requestId)
}
