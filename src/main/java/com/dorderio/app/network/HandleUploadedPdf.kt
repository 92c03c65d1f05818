/*
 * Carries a finished PDF upload on to its conversion step. run reads the request's options from
 * the intent extras and decides, per action, whether the user still has to choose pages or files.
 * It then posts a notification whose tap and button both open RedirectActivity for that url. When
 * no choice is needed, it resolves a Project on the IO dispatcher and takes one of two routes. It
 * either splits the PDF itself into parts of at most 200 pages, handed on together as one
 * download, or it stores the share-after-download settings in usage preferences and starts
 * PdfExportService.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.exportPdfPages
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.remove2
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.getDownloadManager
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toFileName
import com.dorderio.core.util.toJson
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds one uploaded PDF: the intent that asked for the conversion, its local file at path, its
 * remote url, its page count and its display name.
 */
class HandleUploadedPdf(
    private val intent: Intent,
    private val service: PdfConvertService,
    private val path: String,
    private val action: PdfConvertService.Action,
    private val pageCount: Int,
    private val url: String,
    private val name: String
) {
    /**
     * Suspends, so it must be called from a coroutine. The steps run in order: limit check,
     * project opening, action notification, project resolution and export.
     */
    suspend fun run() {
        val prefs = usagePreferences
        // The hard-limit split is honoured only when the service reports needsPreprocess;
        // otherwise the extra is ignored.
        val splitByHardLimit = intent.getBooleanExtra("argSplitByHardLimit", false) &&
            service.needsPreprocess
        val pages = intent.getIntArrayExtra("PAGES")
        val zip = intent.getBooleanExtra("zip", false)
        val shrink = intent.getBooleanExtra("shrink", false)
        val toPkg = intent.getStringExtra("SHARE_TO_PACKAGE")
        val toCmp = intent.getStringExtra("SHARE_TO_COMPONENT")

        // Clears the per-path conversion entry from usage preferences first, whatever the outcome
        // below.
        prefs.remove2("prefsKeyPdfConversionForPath_" + path)

        // Whether the user still has to pick options before the conversion can start
        when (action) {
            // With no PAGES extra and no hard-limit split, the user must still choose where to
            // split, so required is true.
            PdfConvertService.Action.SPLIT_PDF -> pages == null && !splitByHardLimit
            PdfConvertService.Action.MERGE_PDF -> true
            PdfConvertService.Action.SHRINK_PDF -> false
            PdfConvertService.Action.PDF_TO_DOC -> false
            // With no PAGES extra and a 1-page PDF, nothing is required and the conversion starts
            // at once; with 3 pages the user is asked which pages to convert.
            PdfConvertService.Action.PDF_TO_JPG, PdfConvertService.Action.PDF_TO_PNG -> pages == null && pageCount > 1
        }.let { required ->
            val notificationId = NotificationService.getNotificationId(url)
            // The notification id from the url is used as the request code, so each upload gets
            // its own PendingIntent. The same intent serves as the notification tap and its action
            // button.
            val actionIntent = PendingIntent.getActivity(
                service,
                notificationId,
                service.newIntent<RedirectActivity>(
                    "index" to RedirectTarget.CONVERT.ordinal,
                    "item" to url,
                    "argAction" to action.name
                ),
                pendingIntentFlags
            )

            // The limit check is skipped when preprocessing is needed. When exceedsPdfLimits
            // returns true, run does nothing further.
            if (service.needsPreprocess || !service.exceedsPdfLimits(
                    service.loggingEnabled,
                    pageCount,
                    url,
                    File(path),
                    service.convertTitle,
                    notificationId
                )
            ) {
                // A split that still needs the user's choice cannot go ahead on a PDF of fewer
                // than 2 pages, so only a failure notification is shown.
                if (action == PdfConvertService.Action.SPLIT_PDF && required && pageCount < 2) {
                    service.showFailedNotification(
                        null,
                        url,
                        getStringRes(R.string.pdf_has_only_one_page_and_cannot_be_split),
                        name,
                        FileAction.UPLOAD_OTHER
                    )
                } else {
                    if (action == PdfConvertService.Action.MERGE_PDF || service.needsPreprocess) {
                        Project.openProjectForPath(path, service, prefs)
                    }

                    // A hard-limit split runs without user input, so it gets no action
                    // notification.
                    if (!splitByHardLimit || action != PdfConvertService.Action.SPLIT_PDF)
                        service.showActionNotification(
                            url,
                            getStringWithArgs(R.string.action_required_for_s, name),
                            fileAction = action.fileAction,
                            pendingIntent = actionIntent,
                            requiresUserAction = required
                        ) { builder ->
                            when (action) {
                                PdfConvertService.Action.SPLIT_PDF ->
                                    builder.addAction(R.drawable.ic_call_split_24dp, action.title, actionIntent)
                                PdfConvertService.Action.MERGE_PDF ->
                                    builder.addAction(R.drawable.ic_call_merge_24dp, action.title, actionIntent)
                                PdfConvertService.Action.SHRINK_PDF ->
                                    builder.addAction(R.drawable.ic_shrink_file_24dp, action.title, actionIntent)
                                PdfConvertService.Action.PDF_TO_DOC ->
                                    builder.addAction(R.drawable.ic_insert_drive_file_24dp, action.title, actionIntent)
                                PdfConvertService.Action.PDF_TO_JPG ->
                                    builder.addAction(R.drawable.ic_photo_library_24dp, action.title, actionIntent)
                                PdfConvertService.Action.PDF_TO_PNG ->
                                    builder.addAction(R.drawable.ic_photo_library_24dp, action.title, actionIntent)
                            }
                        }

                    // When a choice is still required, run ends here and the work continues only
                    // through actionIntent.
                    if (!required) {
                        val project = withContext(ioDispatcher) {
                            // A project carried in the intent is reused with the url as its
                            // encodedId; otherwise one is created from the url, name and path.
                            projectFromIntent(intent)?.also { it.encodedId = url }
                                ?: Project.createProjectFromUrl(url, prefs, name, path)
                        }

                        // A null project reaches the last branch and asks for the file to be
                        // uploaded again.
                        service.withPdfProject(project, false) {
                            val p = it

                            if (splitByHardLimit && action == PdfConvertService.Action.SPLIT_PDF && p != null) {
                                withContext(backgroundDispatcher) {
                                    val paths = mutableListOf<File>()
                                    val download = OnDownload(p, null, toPkg, toCmp, Format.PDF, null, zip, false)
                                    val nm = getDownloadManager(service)
                                    // Maximum number of pages in each split part
                                    val limit = 200
                                    // For example, with pageCount 450 and limit 200, the parts
                                    // cover pages 0–199, 200–399 and 400–449, giving three files.
                                    var firstPage = 0
                                    var failed = false

                                    while (firstPage < pageCount) {
                                        val file = service.exportPdfPages(
                                            File(path),
                                            p.safeTitle(),
                                            p,
                                            pages = (firstPage until min(firstPage + limit, pageCount)).toList().toIntArray(),
                                            prefs = prefs
                                        )
                                        // firstPage advances before the null check. The loop stops
                                        // at the first part that fails, and the parts already
                                        // exported stay in paths.
                                        firstPage += limit

                                        if (file == null) {
                                            failed = true
                                            break
                                        }

                                        paths += file
                                        // Each part is registered with the system DownloadManager
                                        // as soon as it is written, as a PDF.
                                        OnDownload.addCompletedDownload(
                                            nm,
                                            file,
                                            description = ExportFormat.PDF.description,
                                            mimeType = ExportFormat.PDF.extension.mimeType()!!
                                        )
                                    }

                                    // A failure is reported, but the parts that succeeded are
                                    // still handed on below.
                                    if (failed)
                                        service.showFailedNotification(
                                            intent,
                                            url,
                                            getStringWithArgs(R.string.failed_to_process_s, name),
                                            fileAction = FileAction.CONTACT
                                        )

                                    // Notification and progress updates are made on the main
                                    // dispatcher before the download is handed on.
                                    withContext(mainDispatcher) {
                                        service.hideNotification(path)
                                        service.inProgressEvent(url, true)
                                    }

                                    // The request id is the PDF file name for the url, the same
                                    // naming used for share-after-download keys.
                                    download.startDownload(
                                        service,
                                        p.folderName,
                                        url,
                                        ExportFormat.PDF.fileNameFor(url),
                                        prefs,
                                        paths.map { it.path },
                                        showDownloadAfter = if (p.isLocal) null else 0L
                                    )
                                }
                            } else if (p != null) {
                                // Any earlier success notification is hidden without leaving
                                // foreground mode, along with the one for this path.
                                service.successEvent?.let { service.hideNotification(it, stopForeground = false) }
                                service.hideNotification(path)
                                service.inProgressEvent(url, true)

                                // Without a PAGES extra, every page is exported; for example, with
                                // 4 pages this gives 0, 1, 2, 3.
                                val pages = pages ?: (0 until pageCount).toList().toIntArray()
                                // The export format comes from the action and is expected to be
                                // non-null for every action that reaches this point.
                                val f = action.exportFormat!!
                                // The key is built from the export file name for the url, so each
                                // url and format pair has its own settings entry.
                                val prefsKeyShareAfterDownload = "prefsKeyShareAfterDownload_" + f.fileNameFor(url)
                                val onDownload = OnDownload(
                                    p,
                                    pages.toList(),
                                    toPkg,
                                    toCmp,
                                    when (action) {
                                        PdfConvertService.Action.SPLIT_PDF -> Format.PDF
                                        PdfConvertService.Action.MERGE_PDF -> Format.PDF
                                        PdfConvertService.Action.SHRINK_PDF -> Format.PDF
                                        PdfConvertService.Action.PDF_TO_JPG -> Format.JPG
                                        PdfConvertService.Action.PDF_TO_PNG -> Format.PNG
                                        PdfConvertService.Action.PDF_TO_DOC -> Format.DOC
                                    },
                                    null,
                                    zip,
                                    false
                                )
                                // The share target, format and zip choice are stored as JSON under
                                // that key before the export service is started.
                                prefs.edit2().putString(prefsKeyShareAfterDownload, onDownload.toJson()).apply()

                                // andSplit is true only for SPLIT_PDF with the shrink extra set.
                                service.startServiceCompat(
                                    PdfExportService.createIntent(
                                        service,
                                        p,
                                        url,
                                        name,
                                        action.exportFormat,
                                        pages,
                                        andSplit = action == PdfConvertService.Action.SPLIT_PDF && shrink
                                    )
                                )
                            } else {
                                // Reached when withPdfProject yields no project for this upload.
                                service.showUploadAgainNotification(
                                    null,
                                    url,
                                    getStringRes(R.string.please_upload_the_file_again),
                                    R.string.the_selected_file_seems_to_be_missing,
                                    FileAction.UPLOAD_AGAIN
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The project's title made safe as a file name, "PDF" when nothing is left of it. */
private fun Project.safeTitle(): String = title.toFileName().ifEmpty { "PDF" }

/** The name of the folder the project is filed in, null at the root. */
private val Project.folderName: String? get() = folder?.folderName

/**
 * Hands the exported [paths] of [url] on as one finished download, under the request id
 * [fileName] that its share-after-download settings are stored by, after a wait of
 * [showDownloadAfter] milliseconds when one is given.
 */
@Suppress("UNUSED_PARAMETER")
private suspend fun OnDownload.startDownload(
    service: PdfConvertService, folderName: String?, url: String, fileName: String,
    prefs: SharedPreferences, paths: List<String>, showDownloadAfter: Long?
) {
    // When no part was exported, nothing is handed on and no wait happens.
    if (paths.isEmpty()) return
    // Local projects pass null and skip the wait; remote ones pass 0L, which goes through delay
    // with no wait.
    showDownloadAfter?.let { delay(it) }
    // The first path is passed as the primary file, together with the full list of parts.
    execute(service, paths.first(), url, fileName, prefs, paths)
}
