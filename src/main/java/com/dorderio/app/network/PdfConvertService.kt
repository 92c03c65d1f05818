package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.ActionBarHost
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.businesscards.R
import com.dorderio.core.base.getCacheDir
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.decryptOrNull
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.serialize
import com.dorderio.core.util.warn
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the PDF tools on a PDF: split, merge, shrink, or convert it to images or a Word document.
 * Intents name the [Action] by its ordinal in "index" and the PDF by its path or URL in "item" (or
 * their data). The PDF is uploaded first; [HandleUploadedPdf] then asks the user for the action's
 * options, or starts the export in the action's format.
 */
class PdfConvertService : PdfUploadService(
    "prefsKeyConvertStatus",
    "cmdPdfConvertProgress",
    "cmdPdfConvertSuccess",
    "cmdPdfConvertFail"
) {

    enum class Action(
        val fileAction: FileAction,
        /** The format the result is exported in. */
        val exportFormat: ExportFormat?,
        @StringRes override val titleRes: Int,
        @DrawableRes override val iconRes: Int?,
        /** Free actions need no paid plan, only a verified account. */
        override val isFree: Boolean
    ) : ActionBarHost {
        SPLIT_PDF(FileAction.SPLIT_PDF, ExportFormat.PDF, R.string.split_pdf, R.drawable.ic_call_split_24dp, true),
        MERGE_PDF(FileAction.MERGE_PDF, null, R.string.merge_pdfs, R.drawable.ic_call_merge_24dp, false),
        SHRINK_PDF(FileAction.SHRINK_PDF, ExportFormat.SMALL_PDF, R.string.compress_pdf, R.drawable.ic_shrink_file_24dp, false),
        PDF_TO_JPG(FileAction.PDF_TO_JPG, ExportFormat.JPG, R.string.convert_from_pdf, R.drawable.ic_photo_library_24dp, true),
        PDF_TO_PNG(FileAction.PDF_TO_PNG, ExportFormat.PNG, R.string.convert_from_pdf, R.drawable.ic_photo_library_24dp, true),
        PDF_TO_DOC(FileAction.PDF_TO_DOC, ExportFormat.DOC, R.string.convert_from_pdf, R.drawable.ic_insert_drive_file_24dp, false);

        /** Whether the action is one of the PDF tools of the paid plan. */
        val requiresProPdf: Boolean
            get() = !isFree

        /** The export format whose exports this action carries out. */
        val format: ExportFormat?
            get() = exportFormat

        /** Name of the action as listed: conversions add the format they convert to. */
        override val title: String
            get() = if (ordinal <= SHRINK_PDF.ordinal) getStringRes(titleRes)
            else "${getStringRes(titleRes)}: ${exportFormat?.description}"

        override val descriptionRes: Int?
            get() = null

        override val icon: Drawable?
            get() = null

        /** Title of the file picker while a file for this action is chosen. */
        val pickerTitle: String
            get() = title

        companion object {
            /** The action a notification's file action stands for, if any. */
            fun fromFileAction(fileAction: FileAction?): Action? = entries.firstOrNull { it.fileAction == fileAction }
        }
    }

    companion object {
        /**
         * An intent running [action] on the PDF of [project] uploaded to [url]: on its [pages]
         * (all when null), zipped when [zip], shrunk when [shrink], and shared to the given app
         * when done.
         */
        fun createIntent(
            context: Context,
            project: Project,
            action: Action,
            pages: IntArray?,
            zip: Boolean,
            shrink: Boolean,
            shareToPackage: String?,
            shareToComponent: String?,
            url: String
        ): Intent = context.intentFor<PdfConvertService>(
            "argProject" to project.serialize(),
            "index" to action.ordinal,
            "item" to url,
            "PAGES" to pages,
            "zip" to zip,
            "shrink" to shrink,
            "SHARE_TO_PACKAGE" to shareToPackage,
            "SHARE_TO_COMPONENT" to shareToComponent
        )
    }

    /** The action of the intent being handled; intents naming none keep the last one. */
    var action: Action = Action.SPLIT_PDF
        private set

    /** Reason given to the upgrade screen when a PDF is over the free limits. */
    internal val convertTitle = "Convert bigger PDF"

    /** Reason given to the upgrade screen when an uploaded PDF is over the free limits. */
    override val statusPrefsKey: String get() = convertTitle

    override fun handleIntent(intent: Intent) {
        if (intent.hasExtra("index"))
            action = Action.entries.getOrElse(intent.getIntExtra("index", 0)) { Action.SPLIT_PDF }

        super.handleIntent(intent)
    }

    override fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent?) {
        val action = action
        scope.launch {
            HandleUploadedPdf(intent, this@PdfConvertService, path, action, pageCount, url, name).run()
        }
    }

    fun showFailedNotification(
        intent: Intent?,
        url: String,
        message: String,
        heading: String? = null,
        fileAction: FileAction? = null
    ) = showFailure(intent, url, message, heading, fileAction)

    /**
     * Asks the user to act on the PDF at [url], e.g. to pick the pages to split. Where no action is
     * required ([requiresUserAction] false), the export starts at once and takes the notification's
     * place, so nothing is asked: a success notification shown then would come up a second later
     * (notifications are kept a second apart), after the export, and stay. The service's run ends
     * there all the same, as a success ends it: it leaves the foreground and takes the next start.
     */
    fun showActionNotification(
        url: String,
        message: String,
        fileAction: FileAction,
        pendingIntent: PendingIntent,
        requiresUserAction: Boolean,
        modify: (NotificationCompat.Builder) -> Unit
    ) {
        if (requiresUserAction)
            showSuccess(url, message, action = fileAction, pendingIntent = pendingIntent, expectUserAction = true, modify = modify)
        else
            hideNotification(url, stopForeground = true)
    }

    fun showUploadAgainNotification(
        intent: Intent?,
        url: String,
        message: String,
        @StringRes headingRes: Int,
        fileAction: FileAction
    ) = showFailure(intent, url, message, headingRes, fileAction)

    /** Tells the screens that the PDF at [url] is still being worked on, by the export now. */
    fun inProgressEvent(url: String, indeterminate: Boolean) {
        progressEvent?.let { command ->
            command.storeAndPostStatus(
                FileTransferEvent(
                    event = command,
                    uri = url,
                    notificationId = NotificationService.getNotificationId(url),
                    progress = 0,
                    indeterminate = indeterminate,
                    expectUserAction = false,
                    status = "${action.title}\n$statusHeading",
                    action = null
                )
            )
        }
    }

    /**
     * Runs [block] with [project] once its pages are known, loading them first when they are
     * missing ([skipCache]: from the server rather than the cache); null when loading failed.
     */
    fun withPdfProject(project: Project, skipCache: Boolean, block: suspend (Project?) -> Unit) {
        if (project.pages.isNotEmpty())
            scope.launch { block(project) }
        else
            project.fetchDetails(this, skipCache) { loaded -> scope.launch { block(loaded) } }
    }

    /**
     * A new PDF of the [pages] (0-based) of [pdf], named after [title] and the page range; null when
     * the PDF cannot be read.
     */
    suspend fun exportPdfPages(pdf: File, title: String, project: Project, pages: IntArray, prefs: SharedPreferences): File? =
        withContext(ioDispatcher) {
            if (pages.isEmpty()) return@withContext null
            val password = prefs.getString("prefsKeyPdfPasswordForPath_${pdf.path}").takeIf { it.isNotEmpty() }?.decryptOrNull().orEmpty()

            try {
                com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(applicationContext)
                com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdf, password).use { source ->
                    com.tom_roush.pdfbox.pdmodel.PDDocument().use { part ->
                        for (index in pages)
                            if (index in 0 until source.numberOfPages)
                                part.importPage(source.getPage(index))

                        val folder = File(getCacheDir(), "pdf_parts/${project.id}").apply { mkdirs() }
                        File(folder, "${title}_${pages.first() + 1}-${pages.last() + 1}.pdf").also { part.save(it) }
                    }
                }
            } catch (e: java.io.IOException) {
                warn(e)
                null
            }
        }
}
