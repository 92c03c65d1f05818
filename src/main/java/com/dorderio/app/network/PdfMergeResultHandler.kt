/*
 * Turns the response to a PDF merge request into the service's notification. When the response has
 * a JSON body, it reads the queue size and builds an upgrade intent for non-pro users only. It
 * then fills a fresh builder through showMergeNotification, shows it as progress, and takes the
 * service out of the foreground before marking it not running. Without a body, it shows a failure
 * whose retry intent carries every project and URL. showMergeNotification sits in the companion
 * object, so it can be called without a handler; an empty URL in its map marks a project that has
 * no PDF.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getQueueText
import com.dorderio.app.utilities.isProUser
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.intentWithExtras
import com.dorderio.core.util.pendingIntentFlags
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

class PdfMergeResultHandler(
    private val service: PdfMergeService,
    private val sourceUrl: String,
    private val urls: Map<Project, String>
) {
    /**
     * Handles one response; a null result is the only test for failure, and the status is not
     * looked at.
     */
    suspend operator fun invoke(it: ApiResponse<JSONObject>) {
        val json = it.result
        if (json != null) {
            // optInt gives 0 when queue_size is missing or not a number; any other throwable also
            // falls back to 0, while cancellation is rethrown so the coroutine still stops.
            val queueSize = try {
                json.optInt("queue_size")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                0
            }

            // Pro users get no upgrade action; for others the request code is the notification id
            // for sourceUrl, so each source gets its own pending intent.
            val upgrade = if (isProUser)
                null
            else
                NotificationService.getNotificationId(sourceUrl).let { id ->
                    PendingIntent.getActivity(
                        service,
                        id,
                        service.intentWithExtras(
                            UpgradeActivity::class.java,
                            "argReason" to "Convert faster",
                            "item" to NotificationService.getNotificationId(sourceUrl)
                        ),
                        pendingIntentFlags()
                    )
                }

            // The notification's title is the service's processing text, "Merge PDFs".
            service.showProgress(
                sourceUrl,
                getQueueText(queueSize),
                notificationBuilder = service.createBuilder().also { builder ->
                    showMergeNotification(urls, queueSize, service, upgrade, builder)
                }
            )
            // The merged PDF comes by push (mergePushed): the queued notification stays, and the
            // service leaves the foreground so that it takes the push's intent
            service.stopForegroundCompat(false)
            // Runs only after the notification has been shown and the foreground has been left.
            service.setRunning(false)
        } else { // Failure
            // The retry intent names every project in urls, not just the failed ones, and adds
            // their URLs as a JSON array under URLS, in the map's value order.
            service.showFailure(
                PdfMergeService.createIntent(service, urls.keys.toList())
                    .putExtra("URLS", gson.toJson(urls.values, object : TypeToken<Collection<String>>() {}.type)),
                sourceUrl,
                getStringWithArgs(R.string.failed_to_process_s, "PDF"),
                getStringRes(R.string.merge_pdfs)
            )
        }
    }

    companion object {
        /**
         * Builds the per-project line shown in the expanded notification text.
         */
        fun Project.failureMessage(): CharSequence = getStringWithArgs(R.string.failed_to_process_s, title)

        fun showMergeNotification(
            urls: Map<Project, String>,
            queueSize: Int,
            service: PdfMergeService,
            intent: PendingIntent?,
            builder: NotificationCompat.Builder
        ) {
            // Projects mapped to an empty string are the ones listed as failed; for example, {A to
            // "x", B to "", C to ""} gives [B, C].
            val projectsLackingPdfs = urls.filterValues { it.isEmpty() }.keys.toList()

            if (projectsLackingPdfs.isNotEmpty()) {
                // The expanded title repeats the queue text, and the body has one failure line per
                // project without a PDF.
                builder.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(getQueueText(queueSize)).bigText(projectsLackingPdfs.joinToString("\n") { it.failureMessage() }))

                // With [B, C], a merge action is added for just those two projects; a single
                // failed project gets its text line but no merge action.
                if (projectsLackingPdfs.size > 1)
                    builder.addActionWithTitle(R.drawable.ic_call_merge_24dp, R.string.merge_pdfs,
                        service.createPendingIntent(
                            projectsLackingPdfs.toString(),
                            PdfMergeService.createIntent(service, projectsLackingPdfs)
                        )
                    )
            }

            // Non-null only for non-pro users when the caller is invoke.
            if (intent != null)
                builder.addActionWithTitle(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, intent)
        }
    }
}
