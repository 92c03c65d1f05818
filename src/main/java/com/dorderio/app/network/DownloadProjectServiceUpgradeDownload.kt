/*
 * Reports a download that is blocked until the user upgrades, shown as a failure with an upgrade
 * action that opens UpgradeActivity. Both the message shown and the argReason passed to the
 * activity depend on whether the project is imported and on the requested quality.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isUpgradeRestricted
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.pendingIntentFlags

private fun DownloadProjectService.upgradeDownloadOriginalAsset(requestId: String, project: Project, quality: String?, format: Format) {
        showFailure(
            null,
            requestId,
            getStringRes(
                if (!project.isImported() && !isUpgradeRestricted)
                    R.string.upgrade_now
                else
                    R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads
            ),
            action = FileAction.UPGRADE,
            pendingIntent = PendingIntent.getActivity(
                this,
                NotificationService.getNotificationId(requestId),
                intentOf<UpgradeActivity>(
                    "argReason" to "Download" +
                            (if (project.isImported()) " imported" else "") +
                            (if (quality == format.quality && format.quality != format.defaultQuality) " quality" else "") +
                            " $format",
                    "item" to NotificationService.getNotificationId(requestId)
                ),
                pendingIntentFlags()
            )
        )
    }
