/*
 * Posts a download-failure notification for targetUrl and sourceName, then returns false in every
 * case.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.FileNotificationService

fun postTargetDownloadFail(targetUrl: String, sourceName: String): Boolean {
    FileNotificationService.postDownloadFail(targetUrl, sourceName)
    return false
}
