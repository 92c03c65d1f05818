/*
 * Runs a PDF through the steps from a local file or an already uploaded link, to a page count, to
 * pdf-tools processing, to an upload, and finally to the subclass callback handleUploadedPdf.
 * handleIntent reads the intent and resolves the file. handleIntentFile then either processes the
 * local file directly or first pings the existing link and picks a branch from the HTTP status.
 * handlePdf checks the page count and passwords, then either skips the upload or preprocesses and
 * calls uploadPdf. The reuploading flag is shared by these steps and by cancelByTag, and it
 * changes both notification silence and whether cancelling clears the uploaded URI.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.MapHelper
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.clearUploadedUri
import com.dorderio.app.utilities.contentUriFolderOf
import com.dorderio.app.utilities.createTempPdfFile
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.ensurePdfTools
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.getPageCount
import com.dorderio.app.utilities.notifyUploadedToServer
import com.dorderio.app.utilities.pingForExistingLinkInScope
import com.dorderio.app.utilities.preprocessPdf
import com.dorderio.app.utilities.shouldShowProcessing
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putLong2
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.info
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.toFileName
import com.dorderio.core.util.warn
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Base service for PDF uploads. Handles the pipeline:
 * local file or existing link → page count → pdf-tools processing → upload → callback.
 */
abstract class PdfUploadService(
    userPrefsStatusKey: String,
    progressEvent: String,
    successEvent: String,
    failEvent: String
) : FileUploadService(userPrefsStatusKey, progressEvent, successEvent, failEvent) {

    // ------------------------------------------------------------------
    // PDF-specific config
    // ------------------------------------------------------------------

    open val needsPreprocess: Boolean = false
    /**
     * String resource used for the failure message when a ping returns an unexpected status; it is
     * formatted with the display name.
     */
    open val failedMessageRes: Int = R.string.failed_to_process_s
    /**
     * Gates every Analytics event in this class; handlePdf also uses it to choose between
     * import-style preprocessing and conversion dispatch.
     */
    open val loggingEnabled: Boolean = false

    /**
     * Preferences key passed to exceedsPdfLimits when page-limit checks run.
     */
    abstract val statusPrefsKey: String
    override val uploadEnabled: Boolean = false
    /**
     * Overwritten in uploadPdf with the current reuploading value before each upload.
     */
    override var silent: Boolean = true

    companion object {
        /**
         * Intent extra that marks an upload as replacing an earlier one; it is read in
         * handleIntent and set again when a re-upload is decided here.
         */
        const val REUPLOADING_KEY = "REUPLOADING"
    }

    /** Whether the current upload replaces a file that was uploaded before. */
    private var reuploading = false

    /** Temp file for content URIs scoped to this service. */
    override val contentUriFolder: File get() = contentUriFolderOf(this)

    // ------------------------------------------------------------------
    // Intent handling
    // ------------------------------------------------------------------

    override fun handleIntent(intent: Intent) {
        // The flag is reset from each new intent, so a re-upload decided for an earlier intent
        // does not carry over.
        reuploading = intent.getBooleanExtra(REUPLOADING_KEY, false)
        // The account store, where the PDF's project (Project.fromPdf) and its password are read
        val prefs = userPreferences()

        // The PDF tools are readied before any file handling, so later page counting and
        // preprocessing can use them.
        intent.getFile(prefs) { file ->
            ensurePdfTools { given ->
                handleIntentFile(intent, file, prefs, this@PdfUploadService, given)
            }
        }
    }

    private fun handleIntentFile(
        intent: Intent,
        file: File?,
        prefs: SharedPreferences,
        service: PdfUploadService,
        @Suppress("UNUSED_PARAMETER") given: Boolean
    ) {
        // A link is taken from "item" only when it passes startsWithHttp; any other value leaves
        // url null and the file is treated as local.
        val url = intent.getStringExtra("item")?.takeIf { it.startsWithHttp }
        val path = file?.path.orEmpty()
        // The stored password is looked up by the file path and decrypted; when none is stored,
        // the empty result later sends an encrypted PDF down the "enter password" branch.
        val password = userPreferences().getString("prefsKeyPdfPasswordForPath_$path", null).orEmpty().decrypt()
        // A link uses the name saved for that URL; a local file uses its file name, or "PDF" when
        // there is no file.
        val name = if (url != null) prefs.getString("prefsKeyNameForUrl_$url") else file?.name ?: "PDF"

        val argFolderId = intent.getLongExtra("argFolderId", 0L)
        // A folder id of 0 means none was given, so nothing is stored; any other id is remembered
        // per path for later steps.
        if (argFolderId != 0L) {
            prefs.putLong2("prefsKeyPdfFolderIdForPath_$path", argFolderId)
        }

        // Clears any earlier notification for the same item before new progress or failure is
        // shown.
        hideNotification(url ?: path)
        info("Handling file $path ($name)")
        if (path.isEmpty()) {
            warn("File path is empty")
        }

        // Subclasses can veto the file here; a rejected file only shows a failure and goes no
        // further.
        if (!service.canHandleFile(path, intent)) {
            service.showFailure(null, url ?: path)
        } else if (url == null || service.reuploading) {
            service.scope.launchTask {
                service.handlePdf(file, path, password, name!!, null, intent, prefs)
            }
        } else {
            // The server is asked whether the existing link still answers, and the lambda chooses
            // what happens next from the status code.
            pingForExistingLinkInScope(url, service, action = "PDF upload") { _, connection, responseCode ->
                var process: Boolean
                var download: Boolean
                when (responseCode) {
                    200 -> {
                        // A 200 with no local copy means the PDF must be rebuilt from the response
                        // body, so the connection is kept for processing.
                        if (file == null || withContext(ioDispatcher()) { !file.exists() }) {
                            process = true
                            download = false
                        } else {
                            // The local file exists, so it is processed with the link attached,
                            // and false tells the ping that the connection is not needed.
                            handlePdf(file, path, password, name!!, url, intent, prefs)
                            return@pingForExistingLinkInScope false
                        }
                    }
                    // A 403 is treated as the remote copy being gone, so the local file is
                    // considered for re-upload.
                    403 -> {
                        process = false
                        download = true
                    }
                    else -> {
                        // Any other status ends the flow; for example a 500 is logged as
                        // "ping_http_500".
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "ping_http_$responseCode"))
                        showFailure(intent, url, getStringWithArgs(failedMessageRes, name))
                        return@pingForExistingLinkInScope false
                    }
                }
                if (download) {
                    // The double negation means "the local file exists".
                    if (file != null && !withContext(ioDispatcher()) { !file.exists() }) {
                        // File is still present locally
                        val lastReupload = prefs.getLong("prefsKeyLastReuploadForUrl_$url")
                        // A re-upload stamp younger than the remote TTL means a re-upload already
                        // ran within that window, so the user is sent to support instead of
                        // looping. For example, if the TTL were one hour, a stamp 20 minutes old
                        // would fail here.
                        if (System.currentTimeMillis() - lastReupload < AppConfig.s3PdfTtl) {
                            // We tried to reupload this recently - something is wrong, and it will probably happen again if we try again
                            if (loggingEnabled) Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "missing_remote_file"))
                            showFailure(
                                null, url,
                                getStringWithArgs(R.string.something_went_wrong_please_contact_s, SupportContact.email),
                                action = FileAction.CONTACT
                            )
                        } else {
                            // Re-upload the local file
                            reuploading = true
                            // The extra is set on the intent as well as the field, so later steps
                            // and retries that read the intent see the re-upload.
                            intent.putExtra(REUPLOADING_KEY, true)
                            // A null url keeps handlePdf off the link-based shortcut, so the local
                            // file is preprocessed and uploaded again.
                            handlePdf(file, path, password, name!!, null, intent, prefs)
                        }
                    } else {
                        // Neither the remote nor the local copy is available, so the user is asked
                        // to upload the file again.
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "missing_file"))
                        showFailure(
                            null, url, getStringRes(R.string.please_upload_the_file_again),
                            R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_AGAIN
                        )
                    }
                } else if (process) {
                    // Progress is keyed by the URL, because there is no local path yet.
                    showProgress(url, getStringWithArgs(R.string.trying_to_read_s, name), indeterminate = true)
                    val p = Project.createProjectFromUrl(url, prefs, name!!)
                    // The connection from the ping is consumed here; its body becomes the
                    // project's local PDF.
                    processPdfWithConnection(p, true, connection) { resultProject ->
                        if (resultProject != null) {
                            hideNotification(url)
                            val localPath = resultProject.localPath
                            // The downloaded copy carries no password, and the project's own page
                            // count is passed so it is not read again.
                            handlePdf(File(localPath), localPath, "", name, url, intent, prefs, resultProject, resultProject.pageCount)
                        } else {
                            if (loggingEnabled)
                                Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "missing_file"))
                            showFailure(
                                intent, url,
                                getStringRes(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                R.string.the_selected_file_seems_to_be_missing
                            )
                        }
                    }
                }
                // The return value tells pingForExistingLinkInScope whether the connection is handed on
                // for processing. It is true only on the 200 path where the local file is missing
                // and the PDF is rebuilt from the remote link.
                process
            }
        }
    }

    /**
     * Saves the PDF that [connection] answers with as the local file of [project], closes the
     * connection and hands the project on to [callback], or null when nothing could be saved. With
     * [process] the PDF tools are readied for the file first.
     */
    private suspend fun processPdfWithConnection(
        project: Project,
        process: Boolean,
        connection: HttpURLConnection?,
        callback: suspend (Project?) -> Unit
    ) {
        // Saving runs on the IO dispatcher; any result other than a non-empty file becomes null.
        val file = withContext(ioDispatcher()) {
            try {
                // With no connection there is nothing to save, and the finally block still runs.
                val input = connection?.inputStream ?: return@withContext null
                // The file name comes from the project title, and "document" is used when the
                // title gives an empty name.
                val output = File(createTempPdfFile(), project.title.toFileName().ifEmpty { "document" } + ".pdf")
                input.use { stream -> output.outputStream().use { stream.copyTo(it) } }
                // A zero-length download counts as a failure and yields null.
                output.takeIf { it.length() > 0 }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the broad Throwable catch below does not hide
                // coroutine cancellation.
                throw e
            } catch (e: Throwable) {
                warn("Could not save the PDF of ${project.title}", e)
                null
            } finally {
                // The connection is closed on every path, including success, failure and a missing
                // stream.
                connection?.disconnect()
            }
        }

        // The project gets its paths only when a file was saved, and the callback receives it only
        // then.
        if (file != null) {
            project.filePath = file.path
            project.pdfPath = file.path
            if (process)
                ensurePdfToolsLoaded()
        }

        callback(if (file != null) project else null)
    }

    /** Lets subclasses reject a file before it is processed. */
    open fun canHandleFile(path: String, intent: Intent) = true

    /**
     * Full PDF pipeline: page count → checks → preprocess → upload → callback.
     * When [pageCount] is known, reading it from the file is skipped.
     * When [existingProject] is provided, it is passed on to the upload instead of a new one.
     */
    private suspend fun handlePdf(file: File?, path: String, password: String, name: String, url: String?, intent: Intent, prefs: SharedPreferences, existingProject: Project? = null, pageCount: Int? = (intent.getIntExtra("argPageCount", -1).takeIf { it >= 0 })) {
        // Progress and failure notifications are keyed by the link when there is one, otherwise by
        // the local path.
        val statusId = url ?: path
        val notificationId = NotificationService.getNotificationId(statusId)
        // A missing file or an empty path stops the flow here, before any page counting.
        if (file == null || withContext(ioDispatcher()) { !file.exists() } || path.isEmpty()) {
            if (loggingEnabled)
                Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "waiting_for_parser"))
            showFailure(
                null, path, getStringWithArgs(R.string.failed_to_upload_s, name),
                R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_OTHER
            )
        } else {
            scope.launchTask {
                showProgress(
                    statusId, getStringWithArgs(R.string.trying_to_read_s, name),
                    indeterminate = true
                )

                // A non-negative "argPageCount" extra, or an explicit argument, skips reading the
                // file; otherwise the count is read with the stored password.
                val pageCount = pageCount ?: getPageCount(this@PdfUploadService, file, password)
                // The two flags are always opposite, so preprocessing either flattens, compresses,
                // strips and tags the PDF, or dispatches it for conversion.
                val forImport = loggingEnabled
                val forConversion = !loggingEnabled

                when {
                    // The -1 case is split by password: with none, the user is asked for one; with
                    // one, it was wrong. This branch must come before the plain -1 check.
                    pageCount == -1 && password.isEmpty() -> {
                        // The PDF is encrypted and no password was given yet
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF WIP", MapHelper.createMap("error", "pending_password"))
                        val ENTER_PASSWORD = FileAction.ENTER_PASSWORD
                        // The notification id doubles as the request code, so each file's password
                        // prompt gets its own PendingIntent.
                        val pi = PendingIntent.getActivity(
                            this@PdfUploadService,
                            notificationId,
                            intentOf<PdfPasswordActivity>(
                                "item" to path,
                                "index" to ENTER_PASSWORD.ordinal
                            ),
                            pendingIntentFlags()
                        )
                        showFailure(
                            null,
                            statusId,
                            getStringRes(R.string.pdf_is_protected_by_a_password),
                            R.string.please_enter_password,
                            ENTER_PASSWORD,
                            pi
                        )
                        return@launchTask
                    }
                    pageCount == -1 -> {
                        // The given password did not open the PDF
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF WIP", MapHelper.createMap("error", "wrong_password"))
                        val REENTER_PASSWORD = FileAction.REENTER_PASSWORD
                        val pi = PendingIntent.getActivity(
                            this@PdfUploadService,
                            notificationId,
                            intentOf<PdfPasswordActivity>(
                                "item" to path,
                                "index" to REENTER_PASSWORD.ordinal
                            ),
                            pendingIntentFlags()
                        )
                        showFailure(
                            null,
                            statusId,
                            getStringRes(R.string.wrong_password),
                            R.string.please_enter_password,
                            REENTER_PASSWORD,
                            pi
                        )
                        return@launchTask
                    }
                    // -2 and 0 are both treated as unreadable, and the file extension decides
                    // whether the message blames reading or the file type.
                    pageCount == -2 || pageCount == 0 -> {
                        val isPdf = file.extension.mimeType() == "application/pdf"
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", if (!isPdf) "not_a_pdf" else "io_error"))
                        showFailure(
                            null, statusId,
                            getStringWithArgs(R.string.failed_to_upload_s, name),
                            if (isPdf) getStringRes(R.string.unable_to_read_selected_pdf) else getStringRes(R.string.please_select_a_ttf_file).replace("TTF", "PDF"),
                            FileAction.UPLOAD_OTHER
                        ) { }
                        return@launchTask
                    }
                    // -3 marks an XFA form, which is reported as an unsupported format.
                    pageCount == -3 -> {
                        // XFA forms are not supported
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "unsupported_xfa"))
                        showFailure(
                            null,
                            statusId,
                            "Adobe LiveCycle Forms Designer",
                            R.string.unsupported_file_format,
                            FileAction.CONTACT
                        )
                        return@launchTask
                    }
                }

                // Limits are checked only when no preprocessing pass is needed; a true result
                // means exceedsPdfLimits has already handled the failure.
                if (!needsPreprocess && exceedsPdfLimits(loggingEnabled, pageCount, statusId, file, statusPrefsKey, notificationId))
                    return@launchTask

                // A link whose PDF has no stored modification record, whose flatten flag matches
                // the current mode and which was not stripped is already in the needed form, so it
                // goes straight to the callback with no upload.
                if (url != null && withContext(ioDispatcher()) {
                        if (!prefs.contains("prefsKeyPdfModified_$url")) {
                            ensurePdfToolsLoaded()
                            // A missing flatten record counts as flattened.
                            val flatten = prefs.getBoolean("prefsKeyPdfFlattenedForUrl_$url", true)
                            val strip = !prefs.getBoolean("prefsKeyPdfStrippedForUrl_$url")
                            flatten == forImport && strip
                        } else false
                    }) {
                    handleUploadedPdf(url, path, name, pageCount, intent, intent)
                } else if (url == null && needsPreprocess) {
                    // With preprocessing needed, a local file is handed over by its path with no
                    // upload here.
                    handleUploadedPdf(path, path, name, pageCount, intent, intent)
                } else {
                    // Preprocessing runs on the IO dispatcher with the same password used for the
                    // page count; a null result means the output was unusable.
                    val preprocessedFile = withContext(ioDispatcher()) {
                        preprocessPdf(
                            file,
                            password,
                            flatten = forImport,
                            compress = forImport,
                            strip = forImport,
                            dispatch = forConversion,
                            tagPdf = forImport,
                            prefs = prefs
                        )
                    }

                    // Check for valid output
                    if (preprocessedFile != null) {
                        // The uploaded file's remote URL replaces the link passed to the callback;
                        // no retry intent is given on this path.
                        uploadPdf(intent, existingProject, preprocessedFile, path, forImport, forConversion, url, prefs) { fileUrl ->
                            handleUploadedPdf(fileUrl, path, name, pageCount, intent)
                        }
                    } else {
                        if (loggingEnabled)
                            Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", "file_inaccessible"))
                        showFailure(
                            null,
                            statusId,
                            getStringWithArgs(R.string.failed_to_upload_s, name),
                            R.string.unable_to_read_selected_pdf,
                            FileAction.UPLOAD_OTHER
                        )
                    }
                } // end else (needs processing)
            } // end scope.launchTask
        }
    }

    /** Cancels through the base implementation, without clearing the uploaded URI. */
    fun cancelByUriWithoutClearing(uri: String): Boolean = super.cancelByTag(uri)

    /** Uploads the processed PDF and calls [onSuccess] with its remote URL. */
    suspend fun uploadPdf(
        intent: Intent,
        existingProject: Project?,
        file: File?,
        path: String,
        flattened: Boolean,
        forConversion: Boolean,
        reuploadedUrl: String? = null,
        prefs: SharedPreferences = defaultPrefs(),
        onSuccess: (String) -> Unit
    ) {
        // Passing a reuploadedUrl marks the upload as a re-upload on both the field and the
        // intent, which makes it silent and keeps cancelByTag from clearing the URI.
        if (reuploadedUrl != null) {
            reuploading = true
            intent.putExtra(REUPLOADING_KEY, true)
        }
        // The stored modification time is sent on only for re-uploads; fresh uploads send 0.
        val lastModified = if (reuploadedUrl != null) prefs.getLong("prefsKeyPdfModified_$reuploadedUrl") else 0L

        // "Processing" is shown only in conversion mode and only when shouldShowProcessing allows
        // it; otherwise "uploading" is shown.
        val messageRes = if (!loggingEnabled && shouldShowProcessing())
            R.string.processing_s else
            R.string.uploading_s

        silent = reuploading
        // The server is notified before the caller's onSuccess runs, so the caller sees the upload
        // already recorded.
        upload(
            intent,
            file,
            "pdf",
            path,
            prefs,
            folder = "pdf",
            confirmedExtension = "pdf",
            progressText = getStringWithArgs(messageRes, file?.name.orEmpty()),
            onFailure = { error ->
                if (loggingEnabled)
                    Analytics.logEvent("Edit PDF fail", MapHelper.createMap("error", error))
            },
            onSuccess = { fileUrl ->
                notifyUploadedToServer(this, existingProject, fileUrl, path, lastModified, flattened, forConversion, reuploadedUrl, prefs)
                onSuccess(fileUrl)
            }
        )
    }

    override fun cancelByTag(uri: String): Boolean {
        // The uploaded URI is cleared only for the active notification's item and only when this
        // is not a re-upload; the base cancel always runs afterwards.
        if (matchesActiveNotification(uri) && !reuploading)
            clearUploadedUri(uri)
        return super.cancelByTag(uri)
    }

    /**
     * Called once the PDF is ready. [url] is its remote URL (or the local path when no upload was needed),
     * [path] is the original path, [name] is the display name and [pageCount] is the PDF's page count.
     */
    abstract fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent? = null)

    /**
     * The heading always matches processingText.
     */
    override val statusHeading: String get() = processingText
}
