/*
 * Turns the server's reply to a PDF import request into a notification for PdfImportService. The
 * invoke operator branches on the HTTP status: 200 shows an in-progress notification with queue
 * information, 402 shows an upgrade prompt chosen by account type, 503 goes to the service's busy
 * handling, and any other status logs an analytics event and shows a failure that carries the
 * retry intent. The url is the key throughout, giving notification ids, PendingIntent request
 * codes and the prefs entry removed on 429. The companion's addUpgradeAction is the builder hook
 * the 200 branch passes to showSuccess.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.clearPendingImport
import com.dorderio.app.utilities.hasImportLimit
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.queueText
import com.dorderio.app.utilities.usageCount
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.remove
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.info
import com.dorderio.core.util.pendingIntentFlags
import org.json.JSONObject

class ImportIntoProject5(
    private val url: String,
    private val service: PdfImportService,
    private val name: String,
    private val retryIntent: Intent,
    private val prefs: SharedPreferences
) {
    /**
     * Runs once per reply; exactly one branch fires for each status, with every code other than
     * 200, 402 and 503 falling into the generic branch.
     */
    suspend operator fun invoke(result: ApiResult<JSONObject>) {
        when (result.status) {
            200 -> {
                // This key is removed from the default preferences, while the 429 branch removes
                // its key from the injected prefs.
                getDefault().remove("prefsKeyFirstParser503SinceLastSuccess")

                clearPendingImport(url)

                val res = result.result
                // A null result and a missing key both give 0, because optInt returns 0 for an
                // absent key.
                val queueWaitSeconds = res?.optInt("queue_size") ?: 0
                info("IMPORT QUEUE: $queueWaitSeconds")

                // Only users without pro access get a PendingIntent; for pro users the null makes
                // both the FileAction and addUpgradeAction no-ops.
                val upgradeBtn = if (!hasProAccess()) {
                    // Android matches PendingIntents by request code and intent, not extras, so a
                    // url-based code keeps each import's upgrade intent distinct.
                    val requestCode = NotificationService.getNotificationId(url)
                    val item = NotificationService.getNotificationId(url)
                    val intent = service.intentFor<UpgradeActivity>(
                        "argReason" to "Import faster",
                        "item" to item
                    )
                    val pendingIntent =
                        PendingIntent.getActivity(service, requestCode, intent, pendingIntentFlags())
                    pendingIntent
                } else
                    null

                Analytics.logEvent("Edit PDF WIP", mapOf("error" to "waiting_for_parser"))
                // Shows an indeterminate progress state, because the work is queued rather than
                // measured.
                service.showSuccess(
                    url,
                    queueText(queueWaitSeconds),
                    getStringWithArgs(R.string.processing_s, name),
                    if (upgradeBtn != null) FileAction.UPGRADE_PROCESSING else null,
                    upgradeBtn,
                    indeterminateStatus = true,
                    modify = {
                        addUpgradeAction(upgradeBtn, it)
                    }
                )
            }
            402 -> {
                // Business users get UpgradeBusinessActivity and a fixed text; everyone else gets
                // UpgradeActivity with a text chosen below.
                if (isBusinessUser()) {
                    val notificationId = url

                    val text = getStringRes(R.string.upgrade_now)

                    val requestCode = NotificationService.getNotificationId(url)
                    val item = NotificationService.getNotificationId(notificationId)

                    val intent = service.intentFor<UpgradeBusinessActivity>(
                        "argReason" to "Import PDF 402",
                        "item" to item
                    )
                    val pendingIntent =
                        PendingIntent.getActivity(service, requestCode, intent, pendingIntentFlags())

                    // The first argument is null here, whereas the generic failure passes
                    // retryIntent.
                    service.showFailure(null, notificationId, text, action = FileAction.UPGRADE, pendingIntent = pendingIntent)
                } else {
                    val hasImportLimit = hasImportLimit()

                    // With an import limit and a usage count of 3, this picks the premium-feature
                    // text; with a count of 0 or no limit, it picks the unlimited-imports text.
                    val text = getStringRes(
                        if (hasImportLimit && usageCount() > 0)
                            R.string.edit_everything_is_a_premium_feature_etc
                        else
                            R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads
                    )

                    val requestCode = NotificationService.getNotificationId(url)
                    val item = NotificationService.getNotificationId(url)

                    val intent = service.intentFor<UpgradeActivity>(
                        "argReason" to "Import PDF 402",
                        "item" to item
                    )
                    val pendingIntent =
                        PendingIntent.getActivity(service, requestCode, intent, pendingIntentFlags())

                    service.showFailure(null, url, text, action = FileAction.UPGRADE, pendingIntent = pendingIntent)
                }
            }
            503 -> {
                // The retry intent, url and name are all handed over, so the service can re-send
                // the same import.
                service.handleServiceBusyFor(retryIntent, url, name)
            }
            else -> {
                // Only 429 removes the per-url project entry; every other failure keeps it.
                if (result.status == 429)
                    prefs.remove("prefsKeyPdfProject_$url")

                Analytics.logEvent(
                    "Edit PDF fail",
                    mapOf("error" to when {
                        // Connection errors share one label; any other status becomes its code, so
                        // 500 logs "http_500".
                        result.status.isConnectionError -> "connection_error"
                        else -> "http_${result.status}"
                    })
                )

                service.showFailure(retryIntent, url, getStringWithArgs(R.string.failed_to_import_s, name))
            }
        }
    }

    companion object {
        /**
         * Adds the button only when a PendingIntent exists, so passing null leaves the builder
         * unchanged.
         */
        fun addUpgradeAction(upgradeBtn: PendingIntent?, it: NotificationCompat.Builder) {
            if (upgradeBtn != null) {
                it.addActionWithTitle(
                    R.drawable.ic_trending_up_24dp,
                    R.string.upgrade_for_faster_processing,
                    upgradeBtn
                )
            }
        }
    }
}
