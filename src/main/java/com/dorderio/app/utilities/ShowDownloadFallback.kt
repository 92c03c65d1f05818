package com.dorderio.app.utilities

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * A finished download that can't be opened or shared directly: the system's list of downloads opens instead,
 * where the file can be found.
 */
fun Context.showDownloadFallback() {
    try {
        startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        toastError()
    }
}
