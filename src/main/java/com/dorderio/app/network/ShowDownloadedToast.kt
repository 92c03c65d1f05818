/*
 * Asks the user to check notifications for the download, then posts a delayed cmdFileDownloaded
 * event.
 */
package com.dorderio.app.network

import android.content.Context

import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastRes

internal fun showDownloadedToast(context: Context) {
    context.showToastRes(R.string.check_your_notifications_for_requested_download)
    BusEvent("cmdFileDownloaded").postDelayed()
}
