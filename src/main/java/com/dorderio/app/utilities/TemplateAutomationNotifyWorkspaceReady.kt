/*
 * Announces that a workspace automation finished. A delayed cmdAutomationSuccess bus event is
 * posted on the main dispatcher, then the company's notification is either cancelled or replaced
 * by a tappable ready notification. The notification id and the PendingIntent request code both
 * derive from companyId, so each company keeps one slot.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.sessionCount
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.createChannel
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.notificationManager
import com.dorderio.core.util.pendingIntentFlags
import kotlinx.coroutines.withContext

private suspend fun TemplateAutomation.notifyWorkspaceReady(companyId: Long?, context: Context) {
    withContext(mainDispatcher) {
        BusEvent("cmdAutomationSuccess", obj = AutomationType.WORKSPACE, id = companyId).postDelayed()
    }

    // If the company is already current and sessionCount is positive, only the notification under
    // its id is cancelled.
    if (companyId == currentCompanyId() && sessionCount > 0) {
        context.notificationManager.cancel(companyId!!.toInt())
    } else {
        val segue = createIntent(context, AppReopenActivity::class.java,
            "argCompanyId" to companyId,
            "OPENED_FROM_NOTIFICATION_ID" to companyId!!.toInt()
        )

        // companyId.toInt() keeps the low 32 bits, so 4294967297 becomes 1, and distinct ids can
        // share a request code and a notification slot.
        val changeCompanyPendingIntent = PendingIntent.getActivity(
            context,
            companyId.toInt(),
            segue,
            pendingIntentFlags()
        )

        // The cached builder for this company is dropped before the new notification reuses its
        // id, which replaces the one already shown.
        notificationBuilders.remove(companyId)

        val notificationId = companyId.toInt()

        val notificationManager = context.notificationManager
        notificationManager.notify(
            notificationId,
            NotificationCompat.Builder(
                context,
                notificationManager.createChannel("2.info", getStringRes(R.string.system))
            )
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setColor(accentColor(context))
                .setContentText(getStringRes(R.string.your_workspace_is_ready))
                .setContentIntent(changeCompanyPendingIntent)
                .addActionWithTitle(
                    R.drawable.ic_launch_24dp,
                    R.string.lets_start,
                    changeCompanyPendingIntent
                )
                .build()
        )
    }
}
