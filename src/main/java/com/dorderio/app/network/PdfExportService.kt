/*
 * Runs exports of a project into a chosen ExportFormat as a background service built on
 * PdfUploadService, reporting under its own status key and progress, success and failure events.
 * An intent from createIntent enters handleIntent, which fetches project details when pages are
 * missing. It then either uploads the project's own PDF first (flattenAndUpload, resuming in
 * handleUploadedPdf) or goes straight to exportPdf. exportPdf either splits a local PDF into
 * finished downloads or hands the job to ExportCoroutine with an OnDownload describing the result.
 * handleIntent and exportPdf set exportFormat, isUploading and projectIsPdf before processingText,
 * uploadIconRes and needsPreprocess read them, and exportPushed restarts an export from a server
 * push.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.canConvertPdf
import com.dorderio.app.utilities.mimeTypeForExtension
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.splitPdf
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.formatRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.stringRes
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.downloadManagerOf
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfExportService : PdfUploadService(userPrefsStatusKey = "prefsKeyConvertStatus", progressEvent = "cmdExportProgress", successEvent = "cmdExportSuccess", failEvent = "cmdExportFail") {

    companion object {

        const val EXTRA_URL = "URL"

        const val EXTRA_NAME = "NAME"

        /**
         * Holds the ExportFormat ordinal, so reordering ExportFormat's constants changes what an
         * already created intent means.
         */
        const val EXTRA_FORMAT = "FORMAT"

        /**
         * Page numbers of the selection; both handleIntent and exportPdf sort this array in place
         * before using it.
         */
        const val EXTRA_PAGES = "PAGES"

        /**
         * Forms the key under which exportPdf looks up a saved OnDownload; by default it is
         * derived from the format and url.
         */
        const val EXTRA_DOWNLOAD_REQUEST_ID = "DOWNLOAD_REQUEST_ID"

        /**
         * Honoured only for PDF and SMALL_PDF exports; exportPdf ignores it for every other
         * format.
         */
        const val EXTRA_SPLIT_WHEN_DONE = "SPLIT_WHEN_DONE"

        /**
         * Packs every argument the export needs into intent extras; "item" carries the project's
         * file URL, which handleIntent drops from its retry copy when it is a URL.
         */
        fun createIntent(context: Context, project: Project, url: String, name: String, format: ExportFormat, pages: IntArray, downloadRequestId: String = format.downloadRequestId(url), andSplit: Boolean = false): Intent =
            context.intentFor<PdfExportService>(
                "argProject" to project.serialize(),
                EXTRA_URL to url,
                EXTRA_NAME to name,
                EXTRA_FORMAT to format.ordinal,
                EXTRA_PAGES to pages,
                EXTRA_DOWNLOAD_REQUEST_ID to downloadRequestId,
                EXTRA_SPLIT_WHEN_DONE to andSplit,
                "item" to project.fileUrl
            )

        /**
         * An export's push: the conversion of [data]'s pdf_file by its endpoint is at its url. The url is kept where
         * [ExportCoroutine] looks for a finished export, and the export, as its download settings hold it, runs again
         * to download it. False for any other push.
         */
        fun exportPushed(context: Context, data: JSONObject): Boolean {
            // An absent or empty pdf_file means the push is not an export, so it returns false
            // before any preference changes.
            val url = data.optString("pdf_file").ifEmpty { return false }
            // The push's endpoint must equal some format's apiName; an unknown endpoint returns
            // false.
            val format = ExportFormat.values().firstOrNull { it.apiName == data.optString("endpoint") } ?: return false
            // The exported url is stored under a key built from both the source url and the
            // format's apiName, so a lookup needs both.
            userPrefs.edit().putString("prefsKeyExportedUrlForSourceUrlAndEndpoint_${url}_${format.apiName}", data.optString("url")).apply()
            // Without saved download settings the push still counts as an export (true), but no
            // export is restarted.
            val download = userPrefs.getString("prefsKeyShareAfterDownload_${format.prefsSuffix(url)}", null)
                ?.let { gson.fromJson(it, OnDownload::class.java) } ?: return true
            // The saved project's title serves as the export name; null saved pages become an
            // empty selection.
            context.startServiceCompat(createIntent(context, download.project, url, download.project.title, format, download.pages.orEmpty().toIntArray()))
            return true
        }
    }

    /**
     * Set from the intent in handleIntent and exportPdf; while it is null, needsPreprocess is
     * false.
     */
    var exportFormat: ExportFormat? = null

    /**
     * While true, the notification shows the uploading text and the base upload icon instead of
     * the system download icon.
     */
    var isUploading = false

    internal val convertTitle = "Convert bigger PDF"

    override val statusPrefsKey: String get() = convertTitle

    override val processingText: String
        get() = when {
            isUploading -> stringRes(R.string.uploading)
            else -> exportFormat?.title ?: stringRes(R.string.processing)
        }

    override val uploadIconRes: Int get() = if (isUploading) super.uploadIconRes else android.R.drawable.stat_sys_download

    /**
     * Copied from the project before needsPreprocess is read, because that getter depends on it.
     */
    var projectIsPdf = false

    /** Shows the export of [url] as under way again, as an upload when [uploading]. */
    fun notifyUploading(url: String, uploading: Boolean) {
        // Set before showProgress because processingText reads it.
        isUploading = uploading
        showProgress(url, processingText, indeterminate = true)
    }

    /**
     * True only for a PDF project exported as ExportFormat.PDF when canConvertPdf holds; reading
     * it also loads the PDF tools for any non-image format of a PDF project. Example: a PDF
     * project exported as PNG gives false without loading them.
     */
    override val needsPreprocess: Boolean
        get() {
            if (projectIsPdf) {
                val format = exportFormat
                if (format != null && !format.isImage) {
                    ensurePdfToolsLoaded()
                    if (canConvertPdf && exportFormat == ExportFormat.PDF) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * A project without pages has its details fetched first, and handling resumes in
     * onProjectDownloaded; a project that cannot be read from the intent ends handling.
     */
    override fun handleIntent(intent: Intent) {
        (projectFromIntent(intent) ?: return).let { localProject ->
            if (localProject.pages.isEmpty())
                localProject.fetchDetails(this, false) { project -> onProjectDownloaded(intent, localProject, project) }
            else
                handleIntent(intent, localProject)
        }
    }

    /**
     * A failed fetch ends the export with a failure message naming the local project's title.
     */
    private fun onProjectDownloaded(intent: Intent, localProject: Project, project: Project?) {
        if (project != null)
            handleIntent(intent, project)
        else
            showFailure(intent, "$this", formatRes(R.string.failed_to_download_s, localProject.title))
    }

    private fun handleIntent(intent: Intent, project: Project) {
        // A missing or out-of-range format ordinal (-1 by default) ends handling silently, which
        // also keeps the direct indexing of the same ordinal below from throwing.
        exportFormat = ExportFormat.values().getOrNull(intent.getIntExtra(EXTRA_FORMAT, -1)) ?: return
        val prefs = userPrefs
        // Must come before the needsPreprocess checks below, which read projectIsPdf and
        // exportFormat.
        projectIsPdf = project.isPdf

        val url = intent.getStringExtra(EXTRA_URL)!!

        val flattenAnnotations = intent.getBooleanExtra("argFlattenAnnotations", false)
        val flattenRedactions = intent.getBooleanExtra("argFlattenRedactions", false)
        val flattenForm = intent.getBooleanExtra("argFlattenForms", false)

        val pages = intent.getIntArrayExtra(EXTRA_PAGES)!!
        pages.sort()
        // True for every format except PDF, so SMALL_PDF counts too; it is passed to the upload as
        // forConversion.
        val asJpg = ExportFormat.values()[intent.getIntExtra(EXTRA_FORMAT, -1)] != ExportFormat.PDF

        // For a PDF project that is not preprocessed locally, an empty url or the project's own
        // file url means the file is uploaded first and the export continues from the upload
        // callback.
        if (!needsPreprocess && project.isPdf) {
            if (url.isEmpty() || url == project.fileUrl) {
                isUploading = true

                // The retry intent is a copy, so removing the item extra leaves the original
                // intent unchanged.
                val retryIntent = Intent(intent).apply {
                    // A selected item that is a URL is not passed on
                    getStringExtra("item")?.let { item ->
                        if (item.isUrl)
                            removeExtra("item")
                    }
                }

                // The upload starts inside getFile's callback, and handleIntent returns without
                // calling exportPdf itself.
                retryIntent.getFile(prefs, false) {
                    flattenAndUpload(project, flattenAnnotations, flattenRedactions, flattenForm, pages, asJpg, prefs, retryIntent, url)
                }

                return
            }
            ensurePdfToolsLoaded()
        }
        if (!needsPreprocess && url.isNotEmpty() && url != project.fileUrl && project.isPdf) {
            ensurePdfToolsLoaded()
        }
        // An empty url falls back to the project's own file url.
        exportPdf(intent, url.ifEmpty { project.fileUrl }, project)
    }

    /**
     * Uploads the project's own PDF so that it is flattened and exported on the server: the export
     * goes on from the upload callback ([handleUploadedPdf]) with the uploaded copy, and
     * [retryIntent] carries the pages and flatten flags there.
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun flattenAndUpload(
        project: Project, flattenAnnotations: Boolean, flattenRedactions: Boolean, flattenForm: Boolean,
        pages: IntArray, asJpg: Boolean, prefs: SharedPreferences, retryIntent: Intent, url: String
    ) {
        // An empty local path gives a null file, while the empty path is still passed to
        // uploadPdf.
        val path = project.localFilePath
        val file = path.takeIf { it.isNotEmpty() }?.let { File(it) }

        // Any one of the three flatten flags marks the upload as flattened; a non-empty url is
        // passed as the copy being re-uploaded.
        uploadPdf(
            retryIntent, project, file, path,
            flattened = flattenAnnotations || flattenRedactions || flattenForm,
            forConversion = asJpg,
            reuploadedUrl = url.takeIf { it.isNotEmpty() },
            prefs = prefs
        ) { fileUrl ->
            handleUploadedPdf(fileUrl, path, project.title, project.pageCount, retryIntent, retryIntent)
        }
    }

    /**
     * The uploaded copy's url replaces the intent's URL; the project still comes from the intent,
     * and the path, name and page count go unused.
     */
    override fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent?) {
        exportPdf(intent, url)
    }

    /**
     * Both the direct path and the upload callback end here; url defaults to the intent's URL
     * extra and the project to the one in the intent.
     */
    fun exportPdf(intent: Intent, url: String = intent.getStringExtra(EXTRA_URL)!!, project: Project? = projectFromIntent(intent)) {
        // Cleared first so processingText shows the format title rather than the uploading text.
        isUploading = false

        val name = intent.getStringExtra(EXTRA_NAME)!!

        // The name is read before this check, so a missing NAME extra throws even when there is no
        // project.
        project ?: return

        // A stale or page-less project is fetched again and the call repeats with the fetched
        // copy; a failed fetch ends the export with a message naming it.
        if (project.needsRefresh || project.pages.isEmpty()) {
            project.fetchDetails(this, false) { fetched ->
                if (fetched != null)
                    exportPdf(intent, url, fetched)
                else
                    showFailure(intent, url, formatRes(R.string.failed_to_process_s, name))
            }
            return
        }

        projectIsPdf = project.isPdf

        val prefs = userPrefs
        // Unlike handleIntent, this indexing throws on an invalid ordinal instead of returning.
        val format = ExportFormat.values()[intent.getIntExtra(EXTRA_FORMAT, -1)]
        val pages = intent.getIntArrayExtra(EXTRA_PAGES)!!
        val requestId = intent.getStringExtra(EXTRA_DOWNLOAD_REQUEST_ID)!!
        // A PDF (Split PDF) or a SMALL_PDF is split when asked; the flag is ignored for every other format.
        val splitWhenDone = (format == ExportFormat.SMALL_PDF || format == ExportFormat.PDF) && intent.getBooleanExtra(EXTRA_SPLIT_WHEN_DONE, false)

        val folder = format.folderName

        val key = "prefsKeyShareAfterDownload_$requestId"
        // A previous download saved under the same request id supplies the share package,
        // component and print order kept below.
        val oldDownload = prefs.loadDownload(key)
        // A multi-page PDF, or a selection of more than one page, is shared as one file unless the
        // output is an image.
        val shareSingleFile = !format.isImage && (if (project.isPdf) (project.pages.size > 1 || project.pageCount > 1) else pages.size > 1)

        // Sorted here as well, since exportPdf is also reached from the upload callback.
        pages.sort()
        this.exportFormat = format
        // The pages of an image export come as one zip, unpacked into the images.
        val zipUnzip = format.isImage && pages.size > 1

        showProgress(url, name, indeterminate = true)

        val onDownload = OnDownload(
            project = project,
            pages = pages.toList(),
            shareToPackage = oldDownload?.shareToPackage,
            shareToComponent = oldDownload?.shareToComponent,
            format = when (format) {
                // Every format other than JPG and PNG, such as SMALL_PDF, is downloaded as
                // Format.PDF.
                ExportFormat.JPG -> Format.JPG
                ExportFormat.PNG -> Format.PNG
                else -> Format.PDF
            },
            zipUnzip = zipUnzip,
            printOrder = oldDownload?.printOrder
        )

        Analytics.track("Export PDF as $format")

        // The rest runs in the service's scope, with the file check and download registration
        // moved to the IO dispatcher.
        scope.doAsync {
            // For a PDF project its local file path is used; otherwise url itself is treated as a
            // path.
            val file = File(if (project.isPdf) project.filePath else url)

            val fileExists = withContext(Dispatchers.IO) { file.exists() }

            // The split only runs on a local file that exists: a PDF project's own file, else url
            // when it names one; a remote URL gives no file and nothing is split.
            val splitFiles = if (fileExists && splitWhenDone) splitPdf(file) else emptyList()
            if (splitFiles.isNotEmpty()) {
                // Each part is listed as a separate download
                withContext(Dispatchers.IO) {
                    val downloadManager = downloadManagerOf(this@PdfExportService)

                    for (splitFile in splitFiles) {
                        // Each part is registered as a completed download titled with the format's
                        // title and typed by the mime type of its extension.
                        OnDownload.addCompletedDownload(
                            downloadManager,
                            splitFile,
                            title = format.title,
                            mimeType = mimeTypeForExtension(format.extension)!!
                        )
                    }
                }
                // The export ends as a finished download of its parts, under the url its progress
                // showed; any other export goes on in ExportCoroutine.
                hideNotification(url, true)
                OnDownload.showDownloaded(this@PdfExportService, null, url, splitFiles.first().path, splitFiles.map { it.path }, name)
            } else with(ExportCoroutine(
                project, this@PdfExportService, pages, format, intent, onDownload, url, requestId, prefs, name,
                format.apiName, splitWhenDone, false, zipUnzip, onDownload.shareToPackage, oldDownload
            )) { scope.invoke() }
        }
    }

    /**
     * Reads a saved OnDownload: a missing or "{}" value gives null, any value that cannot be read
     * is logged and gives null, and cancellation is always rethrown.
     */
    private fun SharedPreferences.loadDownload(key: String): OnDownload? {
        try {
            val json = getString(key, null)

            if (json == null || json == "{}") {
                return null
            }

            val type = object : TypeToken<OnDownload>() {}.type

            val result = try {
                kotlin.Result.success(gson.fromJson<OnDownload>(json, type))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                kotlin.Result.failure(e)
            }

            val error = result.exceptionOrNull() ?: return result.getOrNull()

            // Only a syntax error mentioning a duplicate key is retried; any other failure is
            // logged and gives null.
            if (error !is JsonSyntaxException || error.message?.contains("duplicate key") != true) {
                logError(Exception("$type cannot be deserialized from $json", error))

                return null
            }

            logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))

            // Round-trip through a plain object before deserializing again
            val retryResult = try {
                // The JSON is read as a plain object and written back out before defaultGson reads
                // it as OnDownload; a null plain result gives null.
                kotlin.Result.success(gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                    defaultGson.fromJson<OnDownload>(it.toJson(), type)
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                kotlin.Result.failure(e)
            }

            val retryError = retryResult.exceptionOrNull() ?: return retryResult.getOrNull()

            logError(Exception("$type cannot be deserialized from $json", retryError))

            return null
        } catch (e: Throwable) {
            // Cancellation must propagate so the calling coroutine stops; any other error is
            // logged at level 6 and gives null.
            if (e is CancellationException) {
                throw e
            }

            log(6, e)

            return null
        }
    }
}
