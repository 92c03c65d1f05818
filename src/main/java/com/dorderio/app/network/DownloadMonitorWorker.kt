/*
 * Schedules a delayed retry for a failed download and, when that work runs, restarts
 * DownloadMonitorService with the same download details. scheduleReattempt removes the download,
 * then enqueues one unique work request per download id carrying the id, url, name and an
 * incremented attempt count. doWork reads those four values back under the same keys and hands
 * them to the service.
 */
package com.dorderio.app.network

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext

class DownloadMonitorWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        with(applicationContext) {
            try {
                with(inputData) {
                    val downloadId = getLong("extra_download_id", 0L)
                    val url = getString("item")
                    val name = getString("text")
                    val autoRetryAttempt = getInt("AUTO_RETRY_ATTEMPT", 0)

                    // A zero id or a missing url or name skips the restart, but the worker still
                    // reports success, so WorkManager does not run it again.
                    if (downloadId == 0L || url == null || name == null)
                        return@with

                    // Restart the monitoring service for the pending download
                    startService(createIntent(DownloadMonitorService::class.java,
                        "extra_download_id" to downloadId,
                        "item" to url,
                        "text" to name,
                        "AUTO_RETRY_ATTEMPT" to autoRetryAttempt
                    ))
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown rather than logged. Any other failure is only logged,
                // and the work still ends in success.
                if (e is CancellationException)
                    throw e

                logThrowable(6, e)
            }

            return Result.success()
        }
    }

    companion object {
        const val UNIQUE_WORK_PREFIX = "DownloadMonitorWorker_"

        /**
         * Each call raises the attempt count for the next run. Attempt 0 waits 3 seconds and hands
         * 1 to the worker, while attempt 1 waits 10 seconds and hands 2. Because the work is named
         * by download id under KEEP, a request still pending for the same id wins over a new one.
         */
        suspend fun scheduleReattempt(context: Context, downloadId: Long, url: String, name: String, autoRetryAttempt: Int) =
            withContext(backgroundDispatcher) {
                // Runs before the work is enqueued, so the failed download is cleared from the
                // download manager even when KEEP drops the request.
                OnDownload.removeDownload(context, downloadId)

                // The first reattempt runs sooner than the following ones
                WorkManager.getInstance(context).beginUniqueWork(
                    "$UNIQUE_WORK_PREFIX$downloadId",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<DownloadMonitorWorker>()
                        .setInitialDelay(
                            if (autoRetryAttempt == 0) 3L else 10L,
                            TimeUnit.SECONDS
                        )
                        .setInputData(
                            Data.Builder()
                                .putLong("extra_download_id", downloadId)
                                .putString("item", url)
                                .putString("text", name)
                                .putInt("AUTO_RETRY_ATTEMPT", autoRetryAttempt + 1)
                                .build()
                        )
                        .build()
                ).enqueue()
            }
    }
}
