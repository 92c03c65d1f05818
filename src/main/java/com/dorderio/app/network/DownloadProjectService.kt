package com.dorderio.app.network

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.gson
import com.dorderio.core.base.rawGson
import com.dorderio.core.util.downloadManager
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.toJson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.coroutineScope
import java.io.File
import java.util.concurrent.CancellationException

class DownloadProjectService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Registers the exported files with the download manager unless the saved download action already has a
     * share target, then runs the saved action if there is one. Returns true when no action was saved.
     */
    suspend fun startDownloadOrShareDirectly(
        requestId: String,
        files: List<File>?,
        uri: String,
        paths: List<String>,
        format: Format
    ): Boolean = coroutineScope {
        val prefs = userPrefs()
        val key = "prefsKeyShareAfterDownload_$requestId"
        val onDownload: OnDownload? = try {
            val json = prefs.getString(key, null)
            // A missing value and an empty object both mean no action was saved, so no parse is
            // attempted and the files are registered normally.
            if (json != null && json != "{}") {
                val type = object : TypeToken<OnDownload>() {}.type
                val parsed = try {
                    Result.success<OnDownload?>(gson.fromJson<OnDownload>(json, type))
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not recorded as a parse failure
                    // and still stops this call.
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val error = parsed.exceptionOrNull()
                if (error == null) {
                    parsed.getOrNull()
                } else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                    logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))
                    // Parsing into a JSON tree keeps only one value per key, so the re-serialized text can be parsed
                    val retried = try {
                        val deduplicated = gson.fromJson(json, object : TypeToken<JsonObject>() {})
                        Result.success<OnDownload?>(
                            if (deduplicated != null) rawGson.fromJson<OnDownload>(toJson(deduplicated), type) else null
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }
                    val retryError = retried.exceptionOrNull()
                    if (retryError != null) {
                        logError(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    } else {
                        retried.getOrNull()
                    }
                } else {
                    logError(Exception("$type cannot be deserialized from $json", error))
                    null
                }
            } else {
                null
            }
        } catch (t: Throwable) {
            // Failures outside the inner parse, such as reading prefs, also degrade to no saved
            // action. Cancellation still propagates.
            if (t is CancellationException) throw t
            log(6, t)
            null
        }

        // A saved share target takes over delivery, so the download manager entry is skipped only
        // in that case.
        if (onDownload?.shareTarget == null) {
            val downloadManager = this@DownloadProjectService.downloadManager
            // When no file list is given, the uri is treated as a single local file path to
            // register.
            for (file in files ?: listOf(File(uri))) {
                OnDownload.registerDownload(
                    downloadManager,
                    file,
                    title = formattedString(R.string.export_as_s, format.name),
                    mimeType = format.mimeType
                )
            }
        }

        if (onDownload != null) {
            onDownload.onDownloadComplete(
                this@DownloadProjectService,
                uri,
                uri,
                requestId,
                paths = paths,
                downloadId = 0L
            )
            false
        } else {
            true
        }
    }
}
