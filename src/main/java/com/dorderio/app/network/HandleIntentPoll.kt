/*
 * Handles one start request of the download monitor service. If a retry URL is given, it first
 * refreshes the original download, then restores its stored OnDownload settings and starts the new
 * download. Afterwards it picks one ending from the intent and results. A cancel extra comes
 * first. Otherwise a known download ID is polled on the background dispatcher until
 * pollDownloadProgress returns, and then the monitor stops. Otherwise a retry goes to
 * retryDownload, and if none of these apply the start is finished. Service calls go through
 * mainDispatcher, and each ending receives startId.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.utilities.downloadFile
import com.dorderio.core.base.getGson
import com.dorderio.core.base.gson
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.dorderio.core.util.withDispatcher
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun DownloadMonitorService.handleIntentPoll(
    retryUrl: String?,
    originalDownloadId: Long,
    userPrefs: SharedPreferences,
    autoRetryAttempt: Int,
    retryName: String?,
    intent: Intent,
    startId: Int
) {
    // 0L means no original download, so nothing is refreshed then.
    if (retryUrl != null && originalDownloadId != 0L)
        withContext(mainDispatcher) {
            refreshOriginalDownload(originalDownloadId)
        }

    // The ID of the retried download, or the original one when nothing is retried
    val downloadId: Long? =
        if (retryUrl == null) {
            // Without a retry, an ID of 0 becomes null, so such a request reaches finishStart
            // unless it carries a cancel extra.
            originalDownloadId.takeIf { it != 0L }
        } else {
            // The lookup has two steps: the entry keyed by the original ID holds another key, and
            // the entry under that key holds the OnDownload JSON.
            val shareAfterDownloadKey = userPrefs.getString("prefsKeyShareAfterDownload_$originalDownloadId", null)

            val onDownload: OnDownload? =
                if (shareAfterDownloadKey != null)
                    try {
                        val json = userPrefs.getString("prefsKeyShareAfterDownload_$shareAfterDownloadKey", null)
                        // An empty object "{}" counts as absent and is not parsed.
                        if (json != null && json != "{}") {
                            val type = object : TypeToken<OnDownload>() {}.type
                            try {
                                getGson().fromJson<OnDownload>(json, type)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that the catch-all below does not
                                // swallow coroutine cancellation.
                                throw e
                            } catch (e: Throwable) {
                                // Only duplicate-key syntax errors get the fallback; any other
                                // failure is logged and yields null.
                                if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                                    warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))
                                    // Parse loosely first so duplicate keys collapse, then deserialize the cleaned JSON
                                    try {
                                        // If the loose parse yields null, the let is skipped and
                                        // onDownload becomes null.
                                        getGson().fromJson(json, object : TypeToken<JsonObject>() {})
                                            ?.let { gson.fromJson<OnDownload>(it.toJson(), type) }
                                    } catch (e1: CancellationException) {
                                        throw e1
                                    } catch (e1: Throwable) {
                                        error(Exception("$type cannot be deserialized from $json", e1))
                                        null
                                    }
                                } else {
                                    error(Exception("$type cannot be deserialized from $json", e))
                                    null
                                }
                            }
                        } else
                            null
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logThrowable(6, e)
                        null
                    }
                else
                    null

            // Stored settings are cleared only on the first attempt, and only after they were read
            // above, so the read format still reaches the new download.
            if (originalDownloadId != 0L && autoRetryAttempt == 0) {
                OnDownload.clear(this@handleIntentPoll, originalDownloadId)
                withContext(mainDispatcher) { refreshDownload() }
            }

            // The format key comes from the restored OnDownload, or is null if none was stored.
            // The returned ID, which may be null, becomes downloadId.
            downloadFile(retryUrl, retryName, onDownload?.format?.key, true)
        }

    // This extra is set by the cancel action of the failure notification; the default 0 means none
    // was sent.
    val cancelDownloadId = intent.getLongExtra("CANCEL_DOWNLOAD_ID", 0L)

    // Cancel is checked before polling, so a cancel request never polls, even when a retry
    // download was started above.
    if (cancelDownloadId != 0L) {
        OnDownload.clear(this, cancelDownloadId)
        withContext(mainDispatcher) { cancelDownload(cancelDownloadId, startId) }
    } else if (downloadId != null) { // Wait for the download to finish before stopping the service
        "Download monitor poll start for $downloadId".let(::info)

        // This suspends until polling returns, so stopMonitor below runs only after the download
        // is no longer being polled.
        withDispatcher(backgroundDispatcher) {
            pollDownloadProgress(downloadId, originalDownloadId, userPrefs, retryUrl, autoRetryAttempt)
        }

        "Download monitor poll stop for $downloadId".let(::info)

        withContext(mainDispatcher) { stopMonitor(startId) }
    } else if (retryUrl != null) {
        // This point is reached when a retry URL was given but downloadFile returned no ID, so the
        // intent is handed on for another retry.
        withContext(mainDispatcher) { retryDownload(intent, retryUrl, retryName, startId) }
    } else {
        withContext(mainDispatcher) { finishStart(startId) }
    }
}
