/*
 * Sets up the failure notification for one download. It shows an expanded text style titled as
 * paused with the error message, and adds a cancel action that sends the download ID back to the
 * same service. When infiniteWaitError is set, it also adds an action that opens RedirectActivity
 * at the report-issue target. An instance is a function of NotificationCompat.Builder and is
 * passed to showFailureNotification as its modify argument.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import java.util.UUID

/**
 * Each instance holds only what invoke needs; reason is used only to build the support action's
 * item extra.
 */
class FailureNotificationConfigurer(
    private val errorMessage: String,
    private val service: DownloadMonitorService,
    private val downloadId: Long,
    private val infiniteWaitError: Boolean,
    private val reason: String?
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(notificationBuilder: NotificationCompat.Builder) {
        notificationBuilder.setStyle(
            NotificationCompat.BigTextStyle().run {
                setBigContentTitle(getStringRes(R.string.download_paused))
                bigText(errorMessage)
            }
        )

        // A random request code keeps each failure's cancel PendingIntent separate, because an
        // equal request code with an equal intent would match and update an existing
        // PendingIntent.
        val uuid = UUID.randomUUID().hashCode()

        // The intent targets the service's own class, so tapping cancel starts it again with
        // CANCEL_DOWNLOAD_ID, which handleIntentPoll reads.
        notificationBuilder.addActionWithTitle(R.drawable.ic_close_24dp, android.R.string.cancel,
            PendingIntent.getService(service, uuid, Intent(service, service::class.java).putExtra("CANCEL_DOWNLOAD_ID", downloadId), pendingIntentFlags())
        )

        // Offer to contact support about this failure
        if (infiniteWaitError) {
            val contactPhrase = getStringWithArgs(R.string.contact_s, SupportContact.contactName())

            // A fresh random string, distinct from the Int above, from which
            // NotificationService.getNotificationId derives this action's request code.
            val uuid = UUID.randomUUID().toString()

            notificationBuilder.addAction(
                R.drawable.ic_arrow_forward_24,
                contactPhrase,
                PendingIntent.getActivity(
                    service, /* rc */
                    NotificationService.getNotificationId(uuid),
                    service.intentFor(RedirectActivity::class.java,
                        "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                        "item" to "download_" + (reason?.toLowerCaseLocaleIndependent() ?: "error")
                    ),
                    pendingIntentFlags()
                )
            )
        }
    }
}
