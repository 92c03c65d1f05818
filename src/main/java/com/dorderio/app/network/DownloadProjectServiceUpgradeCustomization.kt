/*
 * Reports a download that needs the business upgrade as a failure that carries an upgrade action.
 * Its pending intent opens UpgradeBusinessActivity. The request's notification id serves as both
 * the pending intent's request code and the "item" extra, so requests with different ids get
 * separate pending intents.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.model.FileAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.pendingIntentFlags

private fun DownloadProjectService.upgradeDownloadCustomization(requestId: String, format: Format) {
        showFailure(
            null,
            requestId,
            getStringRes(R.string.upgrade_now),
            action = FileAction.UPGRADE,
            pendingIntent = PendingIntent.getActivity(
                this,
                NotificationService.getNotificationId(requestId),
                intentOf<UpgradeBusinessActivity>("argReason" to "Download customization $format", "item" to NotificationService.getNotificationId(requestId)),
                pendingIntentFlags()
            )
        )
    }
