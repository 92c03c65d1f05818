/*
 * Base for download services: passes the download event names and optional prefs status key on to
 * FileNotificationService, and uses the system download icons for progress and done notifications.
 */
package com.dorderio.app.network

abstract class FileDownloadService(
    progressEvent: String? = "cmdFileDownloadProgress",
    successEvent: String? = "cmdFileDownloaded",
    failEvent: String? = "cmdFileDownloadFail",
    userPrefsStatusKey: String? = null
) : FileNotificationService(
    userPrefsStatusKey,
    progressEvent,
    successEvent,
    failEvent
) {
    val progressIcon = android.R.drawable.stat_sys_download
    val doneIcon = android.R.drawable.stat_sys_download_done
    override val uploadIconRes get() = progressIcon
    override val uploadDoneIconRes get() = doneIcon
}
