/*
 * Handles a download-finished broadcast by reading its download ID, recovering the stored
 * OnDownload request from user prefs, and querying DownloadManager for that download's row while
 * holding OnDownload.mutex. If the query throws, the request is either redone through
 * DownloadProjectService or reported as a failure. Reports go through the receiver or a toast. A
 * recovered request goes to receiver.handleDownloadCursor together with the cursor. Without a
 * request, the row's status decides whether the request key is removed or receiver.onFailure is
 * called.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.dorderio.core.base.appContext
import com.dorderio.core.util.startServiceCompat
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getUserPrefs
import com.dorderio.core.base.gson
import com.dorderio.core.util.clearDownloadPrefs
import com.dorderio.core.util.debug
import com.dorderio.core.util.error
import com.dorderio.core.util.getDownloadManager
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.toJson
import com.dorderio.core.util.useSuspending
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class OnReceiveJob(
    private val intent: Intent,
    private val context: Context,
    private val receiver: DownloadReceiver
) {
    suspend fun CoroutineScope.run() {
        // A missing extra yields 0, and 0 counts as no real download throughout: no row is read,
        // status and reason are taken as 0, and the URL is null.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        val userPrefs = getUserPrefs()

        // The download ID maps to a request ID, which in turn maps to the stored OnDownload JSON
        val requestId = userPrefs.getString("prefsKeyShareAfterDownload_$id", null)
        val od = requestId?.let { request ->
            try {
                val json = userPrefs.getString("prefsKeyShareAfterDownload_$request", null)
                // An empty JSON object is treated like a missing key, so no request is recovered.
                if (json == null || json == "{}") null
                else {
                    val type = object : TypeToken<OnDownload>() {}.type
                    try {
                        gson.fromJson<OnDownload>(json, type)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown here and in the outer handlers so that stopping
                        // the coroutine is not logged and swallowed as a parse failure.
                        throw e
                    } catch (e: Throwable) {
                        // For duplicate-key input, the JSON is read as a generic map and written
                        // back out before a second OnDownload parse. Any failure on that path is
                        // logged and yields null.
                        if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                            debug(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))

                            try {
                                gson.fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)?.let {
                                    gson.fromJson<OnDownload>(it.toJson(), type)
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                error(Exception("$type cannot be deserialized from $json", e))
                                null
                            }
                        } else {
                            error(Exception("$type cannot be deserialized from $json", e))
                            null
                        }
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                null
            }
        }

        // The mutex serialises this query with other OnDownload work that shares it.
        val c = OnDownload.mutex.withLock {
            getDownloadManager(context)

            try {
                // Querying the download status can fail on some Xiaomi ROMs
                getDownloadManager(context).query(DownloadManager.Query().setFilterById(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error(Exception("Download status query failed (caused by Xiaomi ROM bug): $id", e))
                Analytics.logSimpleEvent("Downloaded file")

                // With ID 0 there is no per-download key to remove.
                if (id != 0L)
                    context.clearDownloadPrefs(true) {
                        getUserPrefs().edit().remove("prefsKeyShareAfterDownload_$id").apply()
                    }

                // A request tied to a project is rebuilt and re-run, since the result of the
                // download is unknown.
                if (od?.project != null) {
                    withContext(mainDispatcher) { od.shareProject() }
                } else {
                    // A failure notification is only worth raising when the request carried a
                    // follow-up step such as sharing, zipping, a password, secure handling or a
                    // custom action. Otherwise only a firmware toast is shown.
                    val showNotification = od != null && (od.shareToPackage != null || od.zipUnzip || od.setPassword != null || od.secure || od.customIntentAction != null)

                    if (showNotification) {
                        receiver.onFailure(id, null, null, "Update ${Build.MODEL} to latest firmware or contact ${Build.BRAND.ifEmpty { Build.MANUFACTURER }} to solve your problem", context, od)
                    } else {
                        withContext(mainDispatcher) { context.notifyFirmware() }
                    }
                }

                // This returns from run from inside the inline lock block, so the lock is released
                // and no cursor is ever used.
                return
            }
        }

        // A request read back from the prefs goes with the download's row to the receiver, which completes it or
        // reports its failure.
        if (od != null) return receiver.handleDownloadCursor(c, id, context, od, requestId, userPrefs)

        c.useSuspending { cursor ->
            if (id == 0L || cursor.moveToFirst()) {
                // For ID 0 the status is 0, which never equals STATUS_SUCCESSFUL (8), so the
                // failure branch runs with reason 0 and a null URL.
                val status = if (id == 0L) 0 else cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // On success only the request's key is removed, so the stored request JSON is
                    // discarded.
                    requestId?.let { userPrefs.edit().remove("prefsKeyShareAfterDownload_$it").apply() }
                } else {
                    val reason = if (id == 0L) 0 else cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    val remoteUrl = if (id == 0L) null else cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))
                    // The request passed here is always null, because a recovered request returned
                    // earlier.
                    receiver.onFailure(id, null, remoteUrl, "Download not successful: $reason", context, od)
                }
            }
        }
    }
}

/**
 * The download manager could not say how this project's download went, so the download service is asked to make
 * the project's file again and hand it to the app it was meant for.
 */
private fun OnDownload.shareProject() {
    // With no page list, every page is requested: a 3-page project gives [0, 1, 2]. A missing
    // quality falls back to the format's maximum.
    val download = DownloadProjectService.downloadIntent(
        appContext, project, format, quality ?: format.maxQuality, false, pages?.toIntArray() ?: IntArray(project.pageCount()) { it }
    )
    // When a target package is set, the download intent is wrapped so the service shares the file
    // to that app.
    appContext.startServiceCompat(
        if (shareToPackage != null) DownloadProjectService.shareTo(download, shareToPackage, shareToComponent, customIntentAction)
        else download
    )
}

/** Tells the user that this device's download manager fails, and what to do about it. */
private fun Context.notifyFirmware() =
    Toast.makeText(this, "Update ${Build.MODEL} to latest firmware or contact ${Build.BRAND.ifEmpty { Build.MANUFACTURER }} to solve your problem", Toast.LENGTH_LONG).show()
