/*
 * Posts one combined failure notification for a batch of downloads.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

suspend fun postFailedDownloads(failedDownloads: Map<String, String>) {
    // Keys and values are joined with ", ", so {a=x, b=y} gives url "a, b" and name "x, y".
    FileNotificationService.postDownloadFail(
        url = failedDownloads.keys.joinToString(),
        name = failedDownloads.values.joinToString()
    )
}
