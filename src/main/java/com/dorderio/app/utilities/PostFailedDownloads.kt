package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

suspend fun postFailedDownloads(failedDownloads: Map<String, String>) {
    FileNotificationService.postDownloadFail(
        itemUrls = failedDownloads.keys.joinToString(),
        targetFileNames = failedDownloads.values.joinToString()
    )
}
