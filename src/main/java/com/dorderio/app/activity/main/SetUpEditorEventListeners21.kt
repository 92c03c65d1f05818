/*
 * Posts an auto-cancelling warning notification saying a file export failed to download, naming
 * the file. Tapping it, or its contact action, opens RedirectActivity on the issue-report target
 * with the export format's key plus "_save_error" as the item. The notification is posted under
 * the caller's notificationId, so reusing an id replaces an earlier notification.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isNougatOrLater
import com.dorderio.core.util.IntentFactory
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.pendingIntentFlags

suspend fun notifyDownloadFailed(
    manager: NotificationManager,
    notificationId: Int,
    activity: DesignEditorActivity,
    nameWithExtension: String,
    export: DesignEditorActivity.PendingExport
) {
    // The channel is obtained first because the builder is created with its id.
    val channelId = manager.ensureNotificationChannel("2.info", getStringRes(R.string.system))

    val builder = NotificationCompat.Builder(activity, channelId)
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setColor(activity.accentColor())
        .setAutoCancel(true)
        .setOngoing(false)
        .setContentText(getStringWithArgs(R.string.failed_to_download_s, nameWithExtension))

    // A title is set only before Nougat; on later versions the notification shows just its content
    // text.
    if (!isNougatOrLater())
        builder.setContentTitle(SupportContact.notificationTitle())

    // Tapping the notification and its action both open the issue report
    val pi = PendingIntent.getActivity(
        activity, notificationId,
        IntentFactory.create(
            activity, RedirectActivity::class.java,
            "index" to RedirectTarget.REPORT_ISSUE.ordinal,
            "item" to (export.format.key + "_save_error")
        ),
        pendingIntentFlags()
    )

    // One pending intent serves both the content tap and the action, and notificationId is its
    // request code, so each failure keeps its own redirect extras.
    with (builder) {
        setContentIntent(pi)
        addAction(R.drawable.ic_support_purple_24dp, getStringWithArgs(R.string.contact_s, SupportContact.contactName()), pi)

        manager.notify(notificationId, build())
    }
}
