package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

suspend fun postSuccessfulDownloads(successfulDownloads: Map<String, String>) {
    FileNotificationService.postDownloadStatus(
        itemUrls = successfulDownloads.keys.joinToString(),
        targetFileNames = successfulDownloads.values.joinToString()
    )
}
