/*
 * Posts one combined success notification for a batch of downloads.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

suspend fun postSuccessfulDownloads(successfulDownloads: Map<String, String>) {
    // Joined like the failures: {a=x, b=y} gives url "a, b".
    FileNotificationService.postDownloadStatus(
        url = successfulDownloads.keys.joinToString(),
        name = successfulDownloads.values.joinToString()
    )
}
