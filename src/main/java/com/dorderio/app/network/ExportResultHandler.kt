/*
 * Turns the API response for a PDF export into notification state for its url. A null result body
 * shows a failure and stops. Otherwise the project name is saved under a url-keyed preference, and
 * the queue size is read from the JSON. A progress notification then follows. Non-premium users
 * also get an upgrade action on that notification.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.queueText as queueSizeText
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putString2
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.makeIntent
import com.dorderio.core.util.pendingIntentFlags
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun PdfExportService.handleExportResult(
    result: ApiResponse<JSONObject>,
    intent: Intent,
    url: String,
    projectName: String?,
    prefs: SharedPreferences
) {
    val resultJson = result.result

    if (resultJson == null) {
        showFailure(intent, url, getStringWithArgs(R.string.failed_to_process_s, projectName))
        return
    }

    prefs.putString2("prefsKeyNameForUrl_$url", projectName)

    // a missing or unreadable queue size counts as an empty queue
    val queueSize = try {
        resultJson.optInt("queue_size")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        0
    }

    val notificationId = NotificationService.getNotificationId(url)
    val upgradeIntent = if (isPremium()) {
        null
    } else {
        // The url's notification id is the request code, so upgrade pending intents for different
        // urls stay distinct rather than replacing each other.
        PendingIntent.getActivity(
                this,
                notificationId,
                makeIntent(UpgradeActivity::class.java,
                        "argReason" to "Convert faster",
                        Pair("item", notificationId)),
                pendingIntentFlags()
        )
    }

    showProgress(url, queueSizeText(queueSize), getStringWithArgs(R.string.processing_s, projectName), customActions = {
        if (upgradeIntent != null) {
            addActionWithTitle(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
        }
    })
}
