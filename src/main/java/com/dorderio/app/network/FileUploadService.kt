/*
 * Resolves the file an Intent refers to (a cached local copy of a URL, a plain path, a content URI
 * or a download) and uploads it while showing progress notifications. handleIntent passes the file
 * from getFile to upload, which hands it to uploadFile; onUploadProgress and onUploadResult react
 * to that, and on success requestUpload hides the notification and posts the success event on the
 * UI thread. SharedPreferences keys shared across these steps map URLs to local copies and names,
 * and paths to uploaded URLs. A later upload of the same path reuses the stored URL unless forced
 * or the URL now answers 403.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.uploadFile
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDirectory
import com.dorderio.core.base.editor
import com.dorderio.core.base.formattedStringOf
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.requireString
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.asStoragePath
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.extractUri
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafe
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.looksLikeUrl
import com.dorderio.core.util.resolveFile
import com.dorderio.core.util.runOnUi
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.core.util.toWebUri
import com.dorderio.core.util.toast
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext

/**
 * Each event name may be null: a null successEvent stops requestUpload from posting, and the
 * upload name is stored only when at least one event name is non-null.
 */
open class FileUploadService(
    userPrefsStatusKey: String? = null,
    progressEvent: String? = "cmdFileUploadProgress",
    successEvent: String? = "cmdFileUploaded",
    failEvent: String? = "cmdFileUploadFail"
) : FileNotificationService(userPrefsStatusKey, progressEvent, successEvent, failEvent) {

    /**
     * Forwarded unchanged to uploadFile on every upload.
     */
    open val uploadEnabled: Boolean = true

    /**
     * Forwarded to resolveFile when a file has to be fetched.
     */
    open var silent: Boolean = false

    /**
     * The file type extra also names the upload folder, which falls back to "files" when the extra
     * is absent.
     */
    override fun handleIntent(intent: Intent) =
        intent.getFile { file ->
            val type = intent.getStringExtra(EXTRA_FILE_TYPE)
            upload(intent, file, type, folder = type ?: "files") { url -> requestUpload(file, intent, url) }
        }

    /**
     * Where resolveFile puts files it fetches; the getter is read on the background dispatcher.
     */
    open val contentUriFolder: File get() = File(cacheDirectory(), "temp_content_uri_folder")

    /**
     * Sources are tried in order: a stored local copy of the URL, the item extra as an existing
     * local path, then the content URI or a download. The callback gets null when none of them
     * yields a path.
     */
    fun Intent.getFile(
        userPrefs: SharedPreferences = defaultPrefs(),
        download: Boolean = false,
        callback: suspend (File?) -> Unit
    ) {
        val urlIfAny = getStringExtra("item")?.takeIfNotEmpty()
        // True only for a non-empty item extra that looks like a URL.
        val downloadFromInternet = urlIfAny?.looksLikeUrl() == true

        scope.launchSafe {
            // A URL that was uploaded before may still have its local copy around
            val cachedFile = if (downloadFromInternet && userPrefs.contains("prefsKeyPdfFilePathForUrl_$urlIfAny"))
                File(userPrefs.requireString("prefsKeyPdfFilePathForUrl_$urlIfAny"))
            else null

            val contentUri = this@getFile.extractUri()

            // A stored copy is used only if it still exists on disk.
            if (cachedFile != null && withContext(backgroundDispatcher) {
                    cachedFile.exists()
                }) {
                callback(cachedFile)
                return@launchSafe
            }

            // The item extra may be a plain file path rather than a URL.
            if (urlIfAny != null && withContext(ioDispatcher) {
                    File(urlIfAny).exists()
                }) {
                callback(File(urlIfAny))
                return@launchSafe
            }

            // With no content URI, a download of a URL is the only option left; for example,
            // download=false and a URL whose copy was deleted ends here with null.
            if (contentUri == null && (!download || !downloadFromInternet)) {
                callback(null)
                return@launchSafe
            }

            // The content URI path wins; the URL is used only in download mode.
            val path = contentUri?.path.takeIfNotEmpty() ?: (urlIfAny?.takeIf {
                download && downloadFromInternet
            })

            if (path == null) {
                callback(null)
                return@launchSafe
            }

            // The notification is tagged with the URL or path, and its builder is passed to later
            // updates so the same notification is changed.
            val nUpload = showProgress(
                urlIfAny ?: path, formattedStringOf(R.string.fetching_file_s, File(path).name), 0,
                indeterminate = true
            )

            val contentUriFolder = withContext(backgroundDispatcher) {
                this@FileUploadService.contentUriFolder
            }

            // When not downloading a URL, the check at the content-URI step ensures contentUri is
            // non-null, which the !! relies on.
            val (file, originalPath) = this@FileUploadService.resolveFile(
                this@getFile,
                (if (download && downloadFromInternet && urlIfAny != null) urlIfAny.toWebUri() else null) ?: contentUri!!,
                contentUriFolder,
                silent = silent,
                onFileName = { name ->
                    showProgress(
                        urlIfAny ?: path, formattedStringOf(R.string.fetching_file_s, name), 0,
                        indeterminate = true, notificationBuilder = nUpload
                    )
                },
                onDownloadStarted = if (download) { _ ->
                    showProgress(
                        urlIfAny ?: path, stringOf(R.string.downloading_file), 0,
                        indeterminate = true, notificationBuilder = nUpload
                    )
                } else null
            )

            // When cancelByTag returns true, the callback is never invoked.
            if (cancelByTag(urlIfAny ?: path)) return@launchSafe

            // The original path is stored only for non-URL sources and removed when resolveFile
            // returns none, so no stale mapping stays behind.
            if (path != urlIfAny) {
                val key = "prefsKeyOriginalPathForPath_$path"
                val editor = userPrefs.editor()
                if (originalPath != null)
                    editor.putString(key, originalPath.asStoragePath())
                else
                    editor.remove(key)
                editor.apply()
            }

            callback(file)
        }
    }

    private fun requestUpload(file: File?, intent: Intent, url: String) {
        // Passing true is the only difference from the hideNotification calls elsewhere in the
        // file.
        hideNotification(url, true)

        if (successEvent != null) {
            runOnUi { context -> postUploadEvent(url, file, intent, context) }
        }
    }

    /**
     * upload reaches onSuccess only after checking that the file exists, so the !! on file holds
     * for calls made through handleIntent.
     */
    private fun postUploadEvent(url: String, file: File?, intent: Intent, context: Context) {
        Event(successEvent!!, url, name = file!!.name, data = intent.extras).send()
    }

    override val processingText get() = stringOf(R.string.processing)

    override val statusHeading get() = stringOf(R.string.uploading)

    companion object {
        const val EXTRA_FILE_TYPE = "file_type"

        // Called with the final state reported by uploadFile; a completed upload writes the stored
        // mappings only if the path was not cancelled meanwhile.
        private fun onUploadResult(
            service: FileUploadService,
            path: String,
            preferences: SharedPreferences,
            onSuccess: (String) -> Unit,
            onFailure: ((String) -> Unit)?,
            intent: Intent,
            name: String,
            state: FileUpload,
            url: String
        ) {
            when (state) {

                FileUpload.COMPLETED -> {
                    if (!service.cancelByTag(path)) {
                        val editor = preferences.editor()

                        if (service.progressEvent != null || service.successEvent != null || service.failEvent != null)
                            editor.putString("prefsKeyNameForUrl_$url", name)

                        // The first local copy recorded for a URL is kept, so getFile keeps
                        // finding it later.
                        if (!preferences.contains("prefsKeyPdfFilePathForUrl_$url"))
                            editor.putString("prefsKeyPdfFilePathForUrl_$url", path)

                        // This mapping is what lets upload reuse the URL next time.
                        editor.putString("prefsKeyUrlForPath_$path", url)
                        editor.apply()

                        service.hideNotification(path)
                        onSuccess(url)
                    }
                }

                // The caller gets the "upload_failed" code before the failure notification is
                // shown.
                FileUpload.FAILED -> {
                    onFailure?.invoke("upload_failed")
                    service.showFailure(intent, path)
                }

                FileUpload.CANCELED -> {
                    service.cancelByTag(path)
                }
            }
        }

        // progress[0] holds the last percentage shown and starts at -1, so 0% is shown first;
        // f=0.423 gives 42, and later calls that also give 42 do not touch the notification. The
        // result is true once no active notification matches the path.
        private fun onUploadProgress(
            progress: IntArray,
            service: FileUploadService,
            path: String,
            progressText: String,
            builder: NotificationCompat.Builder,
            f: Float
        ): Boolean =
            f.times(100).toInt().let { percentage ->
                if (percentage != progress[0]) {
                    service.showProgress(
                        path, progressText, percentage,
                        notificationBuilder = builder
                    )

                    progress[0] = percentage
                }

                !service.matchesActiveNotification(path)
            }
    }

    suspend fun upload(
        intent: Intent,
        file: File?,
        type: String?,
        path: String = file?.path ?: "",
        prefs: SharedPreferences = defaultPrefs(),
        name: String = file?.name ?: "",
        confirmedExtension: String? = null,
        folder: String = "files",
        progressText: String = formattedStringOf(R.string.uploading_s, name),
        force: Boolean = false,
        onFailure: ((String) -> Unit)? = null,
        onSuccess: (String) -> Unit
    ) {
        // Clears any earlier notification for this path before a new run starts.
        hideNotification(path)
        logDebug("About to upload $path")

        // Check for an existing upload from the same source path, dropping it if its URL is no longer accessible
        var existingUrl: String? = null

        // Only a 403 from the ping drops the stored URL, together with its reupload marker; any
        // other status keeps it for reuse.
        if (!force) {
            existingUrl = prefs.getString("prefsKeyUrlForPath_$path", null)

            if (existingUrl.isNullOrEmpty()) {
                existingUrl = null
            } else {
                val ping = ping(existingUrl, tag = "$type upload ping")

                if (ping.second == HttpURLConnection.HTTP_FORBIDDEN) {
                    prefs.removeKey("prefsKeyUrlForPath_$path")
                    prefs.removeKey("prefsKeyLastReuploadForUrl_$existingUrl")
                    existingUrl = null
                }
            }
        }

        // Checked again after the network ping, which may take a while.
        if (cancelByTag(path)) return

        // The missing-file check runs before the reuse check, so a stored URL is returned only
        // while the local file still exists.
        if (file == null || withContext(ioDispatcher) { !file.exists() }) {
            logDebug("File is missing")
            toast(R.string.the_selected_file_seems_to_be_missing)

            onFailure?.invoke("file_inaccessible")
            showFailure(null, path)
            return
        }

        if (existingUrl != null) {
            logDebug("Already uploaded")
            // Reads the same key that set existingUrl, which the 403 branch did not clear here.
            onSuccess(prefs.requireString("prefsKeyUrlForPath_$path"))
            return
        }

        val nUpload = showProgress(path, progressText, 0, indeterminate = true)

        // A one-element array lets the progress lambda keep the last percentage between calls.
        val progress = intArrayOf(-1)
        scope.uploadFile(
            file, type, folder, uploadEnabled, confirmedExtension,
            onProgress = { onUploadProgress(progress, this, path, progressText, nUpload, it) },
            onComplete = { state, url, _, _ ->
                onUploadResult(
                    this, path, prefs, onSuccess, onFailure, intent, name,
                    state, url
                )
            }
        )
    }
}
