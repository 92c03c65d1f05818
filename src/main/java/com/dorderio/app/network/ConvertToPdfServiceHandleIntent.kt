/*
 * Routes one convert-to-PDF request down one of three paths. A non-PDF source that is not yet
 * converted is converted straight from its URL or uploaded for conversion. A file over the free
 * size limit is turned away with an upgrade notification. An input that is already a PDF, or
 * already converted, is sent to editing, passed to service.convertPdf, or opened as a project with
 * a finished event posted. All progress, failure and format details come from the
 * ConvertToPdfService passed in. run must be called from a coroutine, because it switches to the
 * IO dispatcher for file checks and project opening.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService.Format
import com.dorderio.app.utilities.fileSizeLabel
import com.dorderio.app.utilities.isUsageExceeded
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.base.putLong2
import com.dorderio.core.base.putString2
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.withContext

/**
 * A null fileSizeIfLimited means no size check applies; url and file are both optional, and which
 * one is set picks the conversion path.
 */
class ConvertToPdfServiceHandleIntent(
    private val intent: Intent,
    private val url: String?,
    private val alreadyConverted: Boolean,
    private val fileIsAlreadyPdf: Boolean,
    private val service: ConvertToPdfService,
    private val path: String,
    private val name: String,
    private val prefs: SharedPreferences,
    private val fileSizeIfLimited: Long?,
    private val file: File?,
) {
    suspend fun run() {
        val openForEditing = intent.getBooleanExtra("argEditing", false)

        // Conversion is needed only when the input is not already a PDF and either no URL exists
        // or it was not converted yet; for example, a non-PDF with a URL and alreadyConverted true
        // goes to the else branch.
        if ((url == null || !alreadyConverted) && !fileIsAlreadyPdf) {
            // The let yields null when no size is given, and null != false is true, so an unknown
            // size passes; a size equal to the limit also passes, and only a larger size reaches
            // the upgrade branch.
            if (fileSizeIfLimited?.let { it <= AppConfig.freePdfSizeLimitBytes } != false) {
                // With a URL but no local file, the name is stored under a key built from the URL,
                // and conversion runs from the URL itself, skipping the upload below.
                if (url != null && file == null) {
                    prefs.putString2("prefsKeyNameForUrl_$url", name)
                    convertFile(service, intent, name, url, prefs, url)
                    return
                } else if (file != null) {
                    // PDF tools are loaded only for an existing file whose format is not
                    // PDF-compatible; either way control falls through to the upload step.
                    if (withContext(ioDispatcher()) { file.exists() } && !service.format.isPdfCompatible) {
                        service.ensurePdfToolsLoaded()
                    }
                }
            } else /* over the limit */ {
                // The same path-derived id serves as the PendingIntent request code and as the
                // item extra for UpgradeActivity.
                val notificationId = NotificationService.getNotificationId(path)
                val reason = getStringWithArgs(R.string.upgrade_for_files_bigger_than_d_mb, AppConfig.freePdfMbLimit)
                val size = withContext(ioDispatcher()) { fileSizeLabel(fileSizeIfLimited) }
                val message = getStringWithArgs(R.string.s_mb_file_exceeds_limit, size)
                val fileAction = FileAction.UPGRADE
                val pendingIntent = PendingIntent.getActivity(
                    service, notificationId,
                    service.intentFor<UpgradeActivity>(
                        "argReason" to "Convert bigger file",
                        "item" to notificationId,
                    ),
                    pendingIntentFlags()
                )
                service.showFailure(null, path, reason, message, fileAction, pendingIntent)
                return
            }
        } else /* already converted or already a PDF */ {
            // A folder id of 0 is the default when none was passed, and the project branch stores
            // it only when it is nonzero.
            val folderId = intent.getLongExtra("argFolderId", 0L)

            if (openForEditing) {
                service.successEvent?.let { service.dismissProgress(it, ongoing = false) }
                // The URL takes priority over the local path as the item handed to
                // PdfImportService.
                val pdfEditorIntent = service.intentFor<PdfImportService>("item" to (url ?: path), "argFolderId" to folderId).setData(null)
                startServiceCompat(service, pdfEditorIntent)
            } else if (url != null) {
                val format = service.format
                service.convertPdf(url, name, format, folderId, prefs)
            } else {
                val uri = withContext(ioDispatcher()) {
                    if (folderId != 0L)
                        prefs.putLong2("prefsKeyPdfFolderIdForPath_$path", folderId)
                    Project.openProjectForPath(path, service, prefs, folderId = folderId).toUriString()
                }

                val message = "${getStringRes(R.string.finished)}\n$name"
                // The stored status ends the conversion's upload status; the Convert files screen clears it when it shows it.
                service.successEvent?.let { service.dismissProgress(it, ongoing = false, FileTransferEvent(it, path, NotificationService.getNotificationId(path), 100, false, false, message)) }
                val fileAction = FileAction.OPEN
                // The open action's data is a JSON array holding just this path.
                val fileActionData = gson.toJson(listOf(path), object : TypeToken<List<String>>() {}.type)
                val args = FileTransferEvent(
                    "cmdFileDownloaded",
                    uri,
                    0,
                    100,
                    false,
                    true,
                    message,
                    fileAction,
                    fileActionData
                )
                // postDelayed sends the event later rather than immediately.
                BusEvent("cmdFileDownloaded", args)
                    .postDelayed()
            }
            return
        }

        // Upload the file so that it can be converted to PDF
        val inputType = when (service.format) {
            Format.JPG, Format.PNG -> "image"
            Format.DOC, Format.DOCX -> "word"
            Format.PPT, Format.PPTX -> "powerpoint"
            Format.AI -> "illustrator"
        }

        // The message reads uploading when editing or when usage is not exceeded, and processing
        // otherwise.
        val uploadMessage = getStringWithArgs(if (openForEditing || !isUsageExceeded()) R.string.uploading_s else R.string.processing_s, name)
        service.upload(
            intent, file, inputType, path, prefs, name,
            service.format.extension, "pdf", uploadMessage,
            onSuccess = { ConvertToPdfCallback(service, intent, name, path, prefs).invoke(it) }
        )
    }

    companion object {
        /**
         * Passes straight through to service.convertToPdf; the call from run supplies the URL as
         * both path and inputPath.
         */
        fun convertFile(
            service: ConvertToPdfService,
            intent: Intent,
            name: String,
            path: String,
            prefs: SharedPreferences,
            inputPath: String
        ) {
            service.convertToPdf(intent, inputPath, name, path, prefs)
        }

        /**
         * Has the same body as convertFile and forwards its arguments unchanged to
         * service.convertToPdf.
         */
        fun convertFileFromCallback(
            service: ConvertToPdfService,
            intent: Intent,
            name: String,
            path: String,
            prefs: SharedPreferences,
            inputPath: String
        ) {
            service.convertToPdf(intent, inputPath, name, path, prefs)
        }
    }
}
