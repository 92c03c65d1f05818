/*
 * Polls DownloadManager for downloads named in incoming intents and turns failed or paused states
 * into failure notices for the user. onStartCommand records the start id, and handleIntent
 * captures it. A nonzero cancel id ends that start through cancelDownloadAction. A nonzero
 * download id first moves its stored preferences through retryDownloadAction, then polls
 * monitorDownload every three seconds until it returns false. monitorDownload reads one row under
 * OnDownload.mutex and keeps each id's last status in monitoredDownloads, so a pause is reported
 * once per change. The companion helpers turn the row's reason into a readable name and a message.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.util.LongSparseArray
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.formattedStringOf
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.downloadManager
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.log
import com.dorderio.core.util.toDisplayText
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.useSuspending
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil

class DownloadMonitorService : FileDownloadService() {
    companion object {
        /**
         * Intent extra holding the id of a download to cancel; any nonzero value makes
         * handleIntent cancel and skip monitoring entirely.
         */
        const val CANCEL_DOWNLOAD_ID_KEY = "CANCEL_DOWNLOAD_ID"
        /**
         * Intent extra with the auto-retry attempt count; it defaults to 0 when absent and is
         * passed on to retryDownloadAction.
         */
        const val AUTO_RETRY_ATTEMPT_KEY = "AUTO_RETRY_ATTEMPT"

        /** Returns the message to show for a failed download and whether the failure is about storage. */
        fun failureMessage(reasonCode: Int?, name: String, cursor: Cursor): Pair<String, Boolean> {
            // These three reasons are treated as storage problems: the result's second value is
            // true and the message names how many MB to free.
            if (reasonCode == DownloadManager.ERROR_FILE_ERROR
                || reasonCode == DownloadManager.ERROR_INSUFFICIENT_SPACE
                || reasonCode == DownloadManager.ERROR_DEVICE_NOT_FOUND
            ) {
                // Free space to ask for in MB: the download size plus a margin, or 100 if the size can't be read
                val requiredMb = try {
                    // The byte count is turned into MB, rounded up, and 32 is added; for example
                    // 52,428,800 bytes gives 50.0, so the result is 82, while a size of -1 gives
                    // 32.
                    ceil(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")) / 1024.0 / 1024.0).toInt() + 32
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the catch-all below does not swallow coroutine
                    // cancellation.
                    throw e
                } catch (t: Throwable) {
                    log(5, t)
                    // Used when the size column is missing or unreadable; the failure is logged
                    // first.
                    100
                }
                val message = formattedStringOf(
                    R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason_please_ensure_d4_mb_or_contact_s3,
                    Build.MODEL, name, Build.MANUFACTURER, requiredMb
                )
                return Pair(message, true)
            }

            // The remaining reasons are not storage related, so every branch here pairs its
            // message with false.
            val message = when {
                reasonCode == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                    || reasonCode == DownloadManager.ERROR_HTTP_DATA_ERROR
                    || reasonCode == DownloadManager.ERROR_TOO_MANY_REDIRECTS
                    || reasonCode == DownloadManager.ERROR_CANNOT_RESUME -> formattedStringOf(
                    R.string.something_went_wrong_please_contact_s,
                    stringOf(R.string.support_at_app_com)
                )
                // Reasons in 300 to 599 are HTTP status codes, so an HTTP 404 gets the same
                // contact-support message as the named HTTP errors above.
                reasonCode in 300 until 600 -> formattedStringOf(
                    R.string.something_went_wrong_please_contact_s,
                    stringOf(R.string.support_at_app_com)
                )
                else -> "${
                    formattedStringOf(
                        R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason,
                        Build.MODEL, name
                    )
                } ${
                    formattedStringOf(
                        R.string.please_try_again_later_or_contact_support_at_s,
                        stringOf(R.string.support_at_app_com)
                    )
                }"
            }
            return Pair(message, false)
        }

        /** Returns the download's reason code and a readable name for it. */
        fun failureReason(cursor: Cursor): Pair<Int?, String?> {
            // The reason is null when the column is missing or cannot be read as an int.
            val reason = try {
                cursor.getInt(cursor.getColumnIndexOrThrow("reason"))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                null
            }
            val reasonName = when (reason) {
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "PAUSED_WAITING_TO_RETRY"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "PAUSED_WAITING_FOR_NETWORK"
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "PAUSED_QUEUED_FOR_WIFI"
                DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
                DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                // With no int reason, the same column is retried as a string; if that also fails,
                // the name stays null.
                null -> try {
                    cursor.getString(cursor.getColumnIndexOrThrow("reason"))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    log(5, t)
                    null
                }
                else -> reason.toString()
            }
            // Results look like Pair(404, "404") or Pair(null, null); monitorDownload uses both
            // parts.
            return Pair(reason, reasonName)
        }
    }

    private var foregroundEnabled = false
    /**
     * Maps a download id to the last status seen. An entry is removed when the download succeeds,
     * fails, disappears or is reported, and is re-added while it is paused or still in progress.
     */
    private val monitoredDownloads = LongSparseArray<Int>()
    /**
     * Start id from the latest onStartCommand; it stays -1 until the first one.
     */
    private var lastStartId = -1

    override fun handleIntent(intent: Intent) {
        // Read before the coroutine launches, so a later onStartCommand cannot change which start
        // a cancel stops.
        val startId = lastStartId
        val item = intent.getStringExtra("item")
        val text = intent.getStringExtra("text") ?: item?.toDisplayText()
        val autoRetryAttempt = intent.getIntExtra(AUTO_RETRY_ATTEMPT_KEY, 0)
        // A value of 0 means no download id was given.
        val originalDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        val userPrefs = userPreferences()

        // Runs in the process-wide lifecycle scope, not in a scope tied to this service.
        ProcessLifecycleOwner.get().lifecycleScope.launchTask {
            val cancelDownloadId = intent.getLongExtra(CANCEL_DOWNLOAD_ID_KEY, 0L)
            if (cancelDownloadId != 0L) {
                // Notification changes and stopSelf run on the UI dispatcher.
                withContext(uiDispatcher) {
                    cancelDownloadAction(cancelDownloadId, startId)
                }
                return@launchTask
            }

            val retryUrl = item
            // A missing id (0) becomes null, so no monitoring coroutine is launched.
            val downloadId: Long? = originalDownloadId.takeIf { it != 0L }
            if (downloadId != null) launch {
                // The preferences are moved before the first status check reads the download.
                retryDownloadAction(downloadId, originalDownloadId, userPrefs, retryUrl, autoRetryAttempt)
                // The first check happens one second after the retry step, and later checks come
                // every three seconds.
                delay(1000L)
                // Check the download status every three seconds until it no longer needs monitoring
                while (monitorDownload(downloadId)) {
                    delay(3000L)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set before super.onStartCommand, so the id is already current for any handling that call
        // triggers.
        lastStartId = startId
        super.onStartCommand(intent, flags, startId)
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT
    }

    override val isForegroundEnabled get() = foregroundEnabled

    private suspend fun monitorDownload(downloadId: Long): Boolean {
        // The mutex is held only while the query runs; the cursor is read after the lock is
        // released.
        val cursorOfDownloadId = OnDownload.mutex.withLock {
            val manager = downloadManager
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            manager.query(query)
        }
        return cursorOfDownloadId.useSuspending { cursor ->
            if (!cursor.moveToFirst()) {
                monitoredDownloads.remove(downloadId)
                return@useSuspending false
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // A null title becomes an empty string before it goes into messages.
            val name = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)).orEmpty()
            val (reason, reasonName) = failureReason(cursor)

            val keepMonitoring = run {
                // Local helper. Reasons 1, 2 and 3 pick the network message and any other reason,
                // including null, picks the unknown-reason one. The inner four-argument
                // showFailure call resolves to the service's own method.
                suspend fun showFailure(
                    message: String = formattedStringOf(
                        if (reason == 1 || reason == 2 || reason == 3)
                            R.string.your_s1_has_interrupted_your_requested_s2_download_for_network_reasons
                        else
                            R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason_please_wait_or_contact_s3,
                        Build.MODEL, name, Build.MANUFACTURER
                    ),
                    storageIssue: Boolean = false,
                ) = withContext(uiDispatcher) {
                    // The entry is removed before the notice, so a paused download's status is
                    // written again by the put that follows.
                    monitoredDownloads.remove(downloadId)
                    showFailure(downloadId, message, storageIssue, reasonName)
                }

                // Each branch yields whether polling should continue.
                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        val (message, storageIssue) = failureMessage(reason, name, cursor)
                        // A failed download is reported once with the storage flag from
                        // failureMessage, and polling stops.
                        showFailure(message, storageIssue)
                        false
                    }
                    DownloadManager.STATUS_PAUSED -> {
                        // Only report a pause once per status change
                        if (monitoredDownloads.get(downloadId) != status) showFailure()
                        monitoredDownloads.put(downloadId, status)
                        true
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Success stops polling without any message.
                        monitoredDownloads.remove(downloadId)
                        false
                    }
                    else -> {
                        // Any other status is remembered, so a following pause counts as a change,
                        // and polling continues.
                        monitoredDownloads.put(downloadId, status)
                        true
                    }
                }
            }
            keepMonitoring
        }
    }
}
