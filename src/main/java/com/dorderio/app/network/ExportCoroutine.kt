/*
 * Runs one export of a project's PDF into the chosen format, either on the device or through the
 * export API. The `invoke` operator is the entry point. When the service needs preprocessing and
 * the source file is present, it runs local PDF tools and hands the new files to `onDownload`.
 * Otherwise it checks page limits, stores the download callback as JSON in prefs, and reuses a
 * cached export URL if that link still answers. Without a usable link it calls `exportSuspend`,
 * which either posts an export request whose result arrives by push or, for a local project whose
 * remote copy is refused, starts a reupload through `PdfConvertService`. Prefs timestamps compared
 * against `Config.s3PdfTtl` stop these fallbacks from being retried again and again.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.Config
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.applyPdfTools
import com.dorderio.app.utilities.cleanUrl
import com.dorderio.app.utilities.getToken
import com.dorderio.app.utilities.getHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.isConvertEnabled
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.getPlayerId
import com.dorderio.app.utilities.getPushToken
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.getLong
import com.dorderio.core.base.editor
import com.dorderio.core.base.putTimestamp
import com.dorderio.core.base.getString
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJson
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody

class ExportCoroutine(
    private val project: Project,
    private val service: PdfExportService,
    private val pages: IntArray,
    private val format: ExportFormat,
    private val intent: Intent,
    private val onDownload: OnDownload,
    private val url: String,
    private val downloadRequestId: String,
    private val prefs: SharedPreferences,
    private val name: String,
    private val endpoint: String,
    private val splitWhenDone: Boolean,
    private val zip: Boolean,
    private val zipUnzip: Boolean,
    private val shareToPackage: String?,
    private val onProjectDownload: OnDownload?
) {
    companion object {
        /**
         * Called when no cached export can be reused. It pings the source URL and picks one of
         * three outcomes: post an export request, report a failure, or reupload the local file.
         */
        suspend fun exportSuspend(
            url: String,
            prefs: SharedPreferences,
            format: ExportFormat,
            project: Project,
            pages: IntArray,
            shareToPackage: String?,
            onProjectDownload: OnDownload?,
            onDownload: OnDownload,
            zip: Boolean,
            zipUnzip: Boolean,
            service: PdfExportService,
            intent: Intent,
            name: String,
            splitWhenDone: Boolean,
            scope: CoroutineScope
        ) {
            val existingLink = pingForExistingLink(url, action = "PDF export")

            // `second` holds the HTTP status that the ping returned; 200 means the source PDF can
            // still be reached by the server.
            if (existingLink.second == HttpURLConnection.HTTP_OK) {
                // Same key that `invoke` writes, built from the format and URL.
                val key = "prefsKeyShareAfterDownload_${format.prefsSuffix(url)}"

                with (prefs.editor()) {
                    // Saves a snapshot of the download options so they can be picked up once the
                    // pushed export arrives. `JPG` and `PNG` keep their image format, and every
                    // other `ExportFormat` is stored as PDF.
                    putString(key, OnDownload(
                        project, pages.toList(), shareToPackage, onProjectDownload?.shareToComponent, when(format) {
                            ExportFormat.JPG -> Format.JPG
                            ExportFormat.PNG -> Format.PNG
                            else -> Format.PDF
                        },
                        onDownload.quality, zip, zipUnzip, onDownload.printOrder,
                        onDownload.setPassword, onDownload.secure, onDownload.customIntentAction
                    ).toJson())
                    apply()
                }

                // The export arrives through push ("push" = "y"). The callback only reports a
                // failure to start the request, never the result of the export: once the request
                // is taken, this run of the export ends, and the push starts the export again.
                FirestarterK<JSONObject>(
                    service.scope,
                    endpoint = format.apiName,
                    params = FormBody.Builder().apply {
                        add("token", getToken())
                        add("hash", getHash())
                        add("user_id", getUserId())
                        add("environment", Config.environmentName)
                        add("user_type", if (isPremium()) "premium" else "free")
                        add("push", "y")
                        add("should_zip", if (zipUnzip) "y" else "n")
                        add("pdf_file", url)
                        // Player id and push token are added only when present, so the form never
                        // carries empty entries for them.
                        getPlayerId()?.let { add("player_id", it) }
                        getPushToken()?.let { add("push_token", it) }

                        // Only image exports tell the API which image type to produce, using the
                        // format's file extension.
                        if (format == ExportFormat.JPG || format == ExportFormat.PNG) {
                            add("image_type", format.extension)
                        }
                    }.build(),
                    env = Config.apiEnvironment(),
                    method = MethodType.POST,
                    doNotAppendCredentials = true
                ) { result ->
                    if (!result.success)
                        service.showFailure(intent, url, getStringWithArgs(R.string.failed_to_process_s, name), action = FileAction.CONTACT)
                    else
                        service.hideNotification(url, true)
                }
                // The request has been handed off, so the reupload checks below must not run as
                // well.
                return
            }

            // Only a 403 on a local project can be recovered by reuploading. For example, a 404,
            // or a 403 on a project that is not local, ends here with a failure.
            if (existingLink.second != HttpURLConnection.HTTP_FORBIDDEN || !project.isLocal) {
                service.showFailure(intent, url, getStringWithArgs(R.string.failed_to_process_s, name))
                return
            }

            // Without the local file there is nothing to reupload, so the user is asked to upload
            // it again.
            val fileMissing = withContext(getMainDispatcher()) { !File(project.path).exists() }

            if (fileMissing)
                service.showFailure(null, url, getStringRes(R.string.please_upload_the_file_again), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_AGAIN)
            else if (System.currentTimeMillis() - prefs.getLong("prefsKeyLastReuploadForUrl_$url") < Config.s3PdfTtl)
                // A reupload for this URL was already started less than `Config.s3PdfTtl`
                // milliseconds ago, so another is not tried and the user is pointed to support
                // instead.
                service.showFailure(null, url, getStringWithArgs(R.string.something_went_wrong_please_contact_s, Constants.support), action = FileAction.CONTACT)
            else {
                // The stamp is written before the service starts, so a second 403 within the TTL
                // falls into the branch above.
                prefs.putTimestamp("prefsKeyLastReuploadForUrl_$url")
                // A small PDF that should be split when done uses the split action. Every other
                // case takes the first action whose `format` equals this one, and `first` throws
                // if none matches.
                val action = if (format == ExportFormat.SMALL_PDF && splitWhenDone) {
                    PdfConvertService.Action.SPLIT_PDF
                } else {
                    PdfConvertService.Action.values().first { it.format == format }
                }
                service.startServiceCompat(
                    PdfConvertService.createIntent(
                        service, project, action, pages, zip,
                        format == ExportFormat.SMALL_PDF,
                        shareToPackage,
                        onProjectDownload?.shareToComponent,
                        url
                    )
                )
                service.notifyUploading(url, true)
            }
        }
    }

    /** Whether [file], the project's own PDF, is there to be converted on the device. */
    private fun exportFileCheck(file: File): Boolean = file.isFile && file.length() > 0

    /** Lists each converted file as a finished download of [format]. */
    private suspend fun List<File>.exportFilesPost(service: PdfExportService, format: ExportFormat) =
        forEach { OnDownload.addCompletedDownload(service, it, title = format.title, mimeType = format.mimeType) }

    /**
     * Declared as an extension on `CoroutineScope`, so callers run it inside a scope.
     */
    suspend operator fun CoroutineScope.invoke() {
        val file = File(project.path)

        // The local path is taken only when the project's PDF is a non-empty file. Otherwise
        // control falls through to the server path below.
        if (service.needsPreprocess) {
            val shouldContinue =
                withContext(getMainDispatcher()) { exportFileCheck(file) }

            if (shouldContinue) {
                // Password and flattening options come from the intent extras, and each flag
                // defaults to false when the extra is absent.
                val newFiles = applyPdfTools(
                    service, project, pages, format,
                    newPassword = intent.getStringExtra("argNewPassword"),
                    setPassword = intent.getBooleanExtra("argSetPassword", false),
                    flatten = intent.getBooleanExtra("argSecure", false),
                    flattenAnnotations = intent.getBooleanExtra("argFlattenAnnotations", false),
                    flattenRedactions = intent.getBooleanExtra("argFlattenRedactions", false),
                    flattenForms = intent.getBooleanExtra("argFlattenForms", false)
                )

                // A null result means the tools produced nothing, which is reported as a failure
                // to process the file.
                if (newFiles != null) {
                    // Converted files are listed as finished downloads only when they are not
                    // being shared to a specific package.
                    if (onDownload.shareToPackage == null)
                        withContext(getIoDispatcher()) { newFiles.exportFilesPost(service, format) }

                    service.notifyUploading(url, true)

                    // Local projects pass no expected size; other projects pass 0.
                    val expectedSize = if (project.isLocal) null else 0L
                    val paths = newFiles.map(File::getPath)

                    onDownload.execute(service, project.path, url, downloadRequestId, prefs, paths, expectedSize)

                    // After `execute` returns, the share-after-download entry stored for this
                    // request id is cleared.
                    withContext(getMainDispatcher()) { clearShareAfterDownloadPref(prefs, downloadRequestId) }
                } else {
                    service.showFailure(
                        intent,
                        url,
                        getStringWithArgs(R.string.failed_to_process_s, name),
                        action = FileAction.CONTACT
                    )
                }

                // Returns after success or failure alike, so the server export never runs on top
                // of the local one.
                return
            }
        }

        // The larger of the project's maximum page count and its page list size is checked. For
        // example, `maxPages` 12 with 30 listed pages checks 30. A true result stops the export.
        if (service.exceedsPdfLimits(
                isConvertEnabled, max(project.maxPages, project.pages.size), url, file, service.convertTitle,
                NotificationService.getNotificationId(url)
            )
        ) {
            return
        }

        val key = "prefsKeyShareAfterDownload_${format.prefsSuffix(url)}"

        with (prefs.editor()) {
            // Stores the callback under the format and URL key, or removes any stale entry when
            // there is no callback.
            onDownload?.let { putString(key, it.toJson()) } ?: remove(key)
            apply()
        }

        // If the export already exists return it, else make an API call to request the export
        val maybeUrl = prefs.getString("prefsKeyExportedUrlForSourceUrlAndEndpoint_${url}_$endpoint").cleanUrl

        // An empty cleaned value means no export was cached for this source URL and endpoint.
        if (maybeUrl.isEmpty()) {
            exportSuspend(url, prefs, format, project, pages, shareToPackage, onProjectDownload, onDownload, zip, zipUnzip, service, intent, name, splitWhenDone, this)
            return
        }

        val existingLink = pingForExistingLink(maybeUrl, action = "PDF export")

        // Any status other than 403 counts as the cached export still being available.
        if (existingLink.second != HttpURLConnection.HTTP_FORBIDDEN && splitWhenDone) {
            service.notifyUploading(url, true)
            // For a split, the cached link is fed back into the export service as a plain PDF
            // source, under the same request id.
            PdfExportService.createIntent(
                service,
                project,
                maybeUrl,
                ExportFormat.PDF.outputFileName(name),
                ExportFormat.PDF,
                pages,
                downloadRequestId
            ).also { service.startServiceCompat(it) }
        } else if (existingLink.second != HttpURLConnection.HTTP_FORBIDDEN) {
            // The notice adds a "may take a while" line once 20 or more pages are selected. For
            // example, 19 pages gives no extra line, while 25 pages adds it.
            service.startDownload(
                intent,
                maybeUrl,
                format.outputFileName(name),
                format.prefsSuffix(url),
                format.extension.mimeType(),
                getStringRes(R.string.downloading_file) + " " +
                    getStringRes(R.string.check_your_notifications_for_requested_download) +
                    (if (pages.size < 20) "" else "\n" + getStringRes(R.string.this_may_take_a_while))
            )
        } else if (System.currentTimeMillis() - prefs.getLong("prefsKeyLastConversionForSourceUrlAndEndpoint_${url}_$endpoint") < Config.s3PdfTtl) {
            // The cached link was refused, and a conversion for this URL and endpoint was recorded
            // less than `Config.s3PdfTtl` ago, so no new request is made.
            service.showFailure(null, url, getStringWithArgs(R.string.something_went_wrong_please_contact_s, Constants.support), action = FileAction.CONTACT)
        } else {
            // The last recorded conversion is older than the TTL, so the export is requested
            // again.
            exportSuspend(url, prefs, format, project, pages, shareToPackage, onProjectDownload, onDownload, zip, zipUnzip, service, intent, name, splitWhenDone, this)
        }
    }
}
