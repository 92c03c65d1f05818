/*
 * Reads the first row of a download manager cursor for one download and acts on its status. A
 * successful download goes to onCompleted. A failed one is either rescheduled behind a "preparing
 * file" notification or handed to onFailure, with a report-issue intent unless a retry is
 * suggested. A null or empty cursor means the download is gone, and the waiting screens are told
 * so on the main dispatcher. The cursor is closed on every path, including when handling throws.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.gdprMayApply
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getInt
import com.dorderio.core.base.stringRes
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.fileNameFromUrl
import com.dorderio.core.util.logException
import com.dorderio.core.util.lowercaseLocaleIndependent
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.notificationManager
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.warn
import com.dorderio.core.util.withTitle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Takes ownership of c: the finally block closes it whether handling returns early, completes or
 * throws, so callers must not use the cursor afterwards.
 */
internal suspend fun DownloadReceiver.handleDownloadCursor(
    c: Cursor?,
    downloadId: Long,
    context: Context,
    onDownload: OnDownload,
    requestId: String,
    userPrefs: SharedPreferences
) {
    // Holds any exception thrown while handling, so that a later failure to close the cursor can
    // be attached to it.
    var exception: Throwable? = null
    try {
        if (c == null || !c.moveToFirst()) {
            logException(Exception("Download cancelled (cursor query failed): $downloadId"))
            withContext(mainDispatcher) {
                onDownload.onCancelled()
            }
            return
        }

        val didFileUri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
        // A missing or unparsable local URI leaves didPath empty, and the failure branch then
        // takes the file name from the remote URI instead. Cancellation is rethrown so coroutine
        // cancellation is not swallowed here.
        val didPath = try {
            c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).parseUri().path.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            ""
        }

        // Statuses other than successful or failed, such as pending, running or paused, match no
        // branch and nothing is done.
        when (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
            DownloadManager.STATUS_SUCCESSFUL ->
                onCompleted(downloadId, didFileUri, didPath, context, requestId, onDownload, userPrefs)
            DownloadManager.STATUS_FAILED -> {
                val (reason, reasonMessage) = DownloadMonitorService.failureReason(c)

                // The remote URI is left out of the log when gdprMayApply is true.
                warn("Download failed: $downloadId${if (context.gdprMayApply()) "" else " ($didFileUri)"} to $didPath, reason $reasonMessage")

                val filename = if (didPath.isNotEmpty()) File(didPath).name else didFileUri.fileNameFromUrl

                val (resolvedReason: String?, retrySuggested: Boolean) = DownloadMonitorService.failureMessage(reason, filename, c)

                val attempts = defaultPrefs().getInt("prefsKeyAutoRetryAttemptFor_$downloadId")
                val notificationId = NotificationService.getNotificationId(downloadId.toString())

                // Client errors and service unavailability are retried up to two times
                val retry = (reason in 400..499 || reason == 503) && attempts < 2

                // Worked cases: reason 404 with 1 earlier attempt retries, 503 with 2 attempts
                // goes to failure, and 500 never retries whatever the count.
                if (retry) {
                    val s3Resolver = defaultPrefs().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!
                    // Only the s3.amazonaws.com host text is swapped. For example,
                    // bucket.s3.amazonaws.com/x becomes bucket.s3.us-east-1.amazonaws.com/x with
                    // the default resolver, and other URLs pass through unchanged.
                    val resolvedUrl = didFileUri.replace("s3.amazonaws.com", s3Resolver)

                    DownloadMonitorWorker.scheduleReattempt(context, downloadId, resolvedUrl, filename, attempts)

                    val nm = context.notificationManager
                    val channelId = nm.ensureNotificationChannel("2.info", stringRes(R.string.system))

                    val reattemptNotification = NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setColor(accentColor(context))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentText(filename)
                        .withTitle(stringRes(R.string.preparing_file))

                    // The id comes from the download id, so this notice reuses the slot of any
                    // earlier notice for the same download.
                    nm.notify(
                        notificationId,
                        reattemptNotification.build()
                    )
                } else {
                    // Fallback extra for the report screen. For example, reasonMessage "Timeout"
                    // gives download_timeout, and a null message gives download_error.
                    val dcReportIntentFallbackTitle = Pair("item", "download_${reasonMessage?.lowercaseLocaleIndependent ?: "error"}")

                    // No report action is offered when a retry is suggested. Using notificationId
                    // as the request code keeps the pending intents of different downloads apart.
                    val reportIntentBuilder: PendingIntent? = if (retrySuggested) null else PendingIntent.getActivity(context, notificationId, context.newIntent<RedirectActivity>(
                        Pair("index", RedirectTarget.REPORT_ISSUE.ordinal),
                        dcReportIntentFallbackTitle
                    ), pendingIntentFlags)

                    onFailure(
                        downloadId = downloadId,
                        url = didFileUri,
                        name = filename,
                        errorMessage = resolvedReason.orEmpty(),
                        context = context,
                        onDownload = onDownload,
                        reportIntentBuilder
                    )
                }
            }
        }
    } catch (e: Throwable) {
        exception = e
        // The exception is rethrown unchanged after being recorded, so the caller still sees it.
        throw e
    } finally {
        if (c != null) {
            // A failure to close is only kept as suppressed by an exception already thrown
            try {
                c.close()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                exception?.addSuppressed(t)
            }
        }
    }
}

/**
 * The download this share request waited for is gone from the download manager (cancelled): the screens waiting
 * for the project's file hear that its download failed.
 */
private fun OnDownload.onCancelled() = FileNotificationService.postDownloadFail(project.fileUrl, project.title)
