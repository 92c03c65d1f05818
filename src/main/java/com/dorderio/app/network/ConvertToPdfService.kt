package com.dorderio.app.network

import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.ActionBarHost
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.util.looksLikeUrl
import android.content.SharedPreferences
import android.os.Build
import com.dorderio.app.utilities.convertToPdf
import com.dorderio.app.utilities.enqueueDownload
import com.dorderio.app.utilities.ensurePdfToolsInstalled
import com.dorderio.app.utilities.mimeType
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.app.utilities.isUsageEnabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.readableUrl
import com.dorderio.core.util.useSuspending
import com.dorderio.core.util.warn
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONObject

class ConvertToPdfService : FileUploadService(
    "prefsKeyConvertStatus",
    "cmdPdfConvertProgress",
    "cmdPdfConvertSuccess",
    "cmdPdfConvertFail"
) {
    companion object {
        /** Goes on with the conversion once the file at [path] is uploaded to [url]. */
        @JvmStatic
        fun handleConverted(service: ConvertToPdfService, intent: Intent, url: String, name: String, path: String, prefs: SharedPreferences) =
            ConvertToPdfServiceHandleIntent.convertFileFromCallback(service, intent, name, path, prefs, url)
    }

    /** The type of the file being converted, as the intent's "index" extra names it. */
    var format: Format = Format.JPG
        private set

    override fun handleIntent(intent: Intent) {
        format = Format.entries.getOrElse(intent.getIntExtra("index", 0)) { Format.JPG }
        val prefs = userPreferences()
        val url = intent.getStringExtra("item")?.takeIf { it.looksLikeUrl() }

        intent.getFile(prefs) { file -> handleFile(file, url, intent, prefs) }
    }

    /** Goes on with a file that was read: uploads it for conversion, or opens it when it is already a PDF. */
    private suspend fun convertFile(
        intent: Intent,
        url: String?,
        alreadyConverted: Boolean,
        fileIsAlreadyPdf: Boolean,
        service: ConvertToPdfService,
        path: String,
        name: String,
        prefs: SharedPreferences,
        fileSizeIfLimited: Long?,
        file: File?
    ) = ConvertToPdfServiceHandleIntent(
        intent, url, alreadyConverted, fileIsAlreadyPdf, service, path, name, prefs, fileSizeIfLimited, file
    ).run()

    /**
     * Downloads the PDF at [url], which needs no converting, as [name]: its download id is kept for [url] (and
     * [folderId] for the download), so the download receiver adds it to the user's PDFs once done. A failed download
     * offers to run the conversion of [url] as a file of [format] into [folderId] again.
     */
    fun convertPdf(url: String, name: String, format: Format, folderId: Long, prefs: SharedPreferences) {
        val retryIntent = intentFor<ConvertToPdfService>("item" to url, "index" to format.ordinal, "argFolderId" to folderId)
        val fileName = if (name.endsWith(".pdf", true)) name else "$name.pdf"
        enqueueDownload(this, url, fileName, "application/pdf") { id ->
            if (id != null) {
                prefs.edit().putString("prefsKeyPdfFilePathForUrl_$url", id.toString()).putLong("prefsKeyPdfFolderIdForPath_$id", folderId).apply()
                progressEvent?.let { postDownloadStatus(url, fileName, event = it) }
                hideNotification(url, true)
            } else
                showFailure(retryIntent, url, getStringWithArgs(R.string.failed_to_download_s, fileName))
        }
    }

    /**
     * Makes a PDF of the file at [path] (uploaded to [url]): an office or Illustrator file is converted by the PDF
     * service from its upload, and the PDF's url goes on as one already converted, to be downloaded; a picture is made
     * a PDF on the device, which goes on as a file that was a PDF already. A file that cannot be converted is reported
     * as failed.
     */
    fun convertToPdf(intent: Intent, url: String, name: String, path: String, prefs: SharedPreferences) {
        scope.launch {
            if (format.needsPdfTools) {
                val params = FormBody.Builder().add("url", url).build()
                val converted = Dorderio.repository.request<JSONObject>("converttopdf", params, AppConfig.gilesUrl, MethodType.POST).result?.optString("url")

                if (converted.isNullOrEmpty())
                    showFailure(intent, path, getStringWithArgs(R.string.failed_to_process_s, name), processingText)
                else
                    ConvertToPdfServiceHandleIntent(intent, converted, true, false, this@ConvertToPdfService, path, name.substringBeforeLast('.'), prefs, null, null).run()
                return@launch
            }
            val pdf = com.dorderio.app.utilities.convertToPdf(this@ConvertToPdfService, File(path), setPassword = null, isSecureStart = false)

            if (pdf == null)
                showFailure(intent, path, getStringWithArgs(R.string.failed_to_process_s, name), processingText)
            else
                ConvertToPdfServiceHandleIntent(intent, null, true, true, this@ConvertToPdfService, pdf.path, name, prefs, null, pdf).run()
        }
    }

    /**
     * Posts [event] to its listeners, with [status] stored as the conversion's last one when given; [ongoing] keeps the
     * service's own notification up, else it leaves the foreground for the next queued intent.
     */
    fun dismissProgress(event: String, ongoing: Boolean, status: FileTransferEvent? = null) {
        if (status != null) event.storeAndPostStatus(status) else BusEvent(event).post()
        if (!ongoing)
            hideCurrentNotification(stopForeground = true)
    }

    /** Posts [event] to its listeners, with the service's notification shown unless [silent]. */
    fun notifyEvent(event: String, silent: Boolean) = dismissProgress(event, ongoing = !silent)


    /**
     * The file types the service turns into PDF. Intents name one by its ordinal in the "index"
     * extra. Images are made into a PDF on the device and are free to convert; office and
     * Illustrator files go through the PDF tools and count as premium conversions.
     */
    enum class Format(
        val mimeType: String,
        val extension: String,
        @DrawableRes override val iconRes: Int?
    ) : ActionBarHost {
        JPG("image/jpeg", "jpg", R.drawable.ic_images_24dp),
        PNG("image/png", "png", R.drawable.ic_images_24dp),
        DOC("application/msword", "doc", R.drawable.ic_insert_drive_file_24dp),
        DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", R.drawable.ic_insert_drive_file_24dp),
        PPT("application/vnd.ms-powerpoint", "ppt", R.drawable.ic_insert_drive_file_24dp),
        PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", R.drawable.ic_insert_drive_file_24dp),
        AI("application/postscript", "ai", R.drawable.ic_insert_drive_file_24dp);

        /** Whether a file of this type can be written into a PDF without the PDF tools. */
        val isPdfCompatible: Boolean
            get() = mimeType.startsWith("image/")

        val needsPdfTools: Boolean
            get() = !isPdfCompatible

        override val isFree: Boolean
            get() = isPdfCompatible

        val isPremium: Boolean
            get() = !isFree

        val analyticsName: String
            get() = name.lowercase(Locale.ROOT)

        /** Listed by the name of the file type, e.g. "DOCX". */
        override val title: String
            get() = name

        override val titleRes: Int?
            get() = null

        override val descriptionRes: Int?
            get() = null

        override val icon: Drawable?
            get() = null
    }

    private fun handleFile(file: File?, url: String?, intent: Intent, prefs: SharedPreferences) {
        val ctx = this
        // With neither file nor url, the path is empty and still serves as the notification key.
        val path = file?.path ?: url ?: ""
        val friendlyName = (
            if (intent.hasExtra("text"))
                intent.getStringExtra("text")
            else if (url != null && file == null)
                readableUrl(url)
            else if (file != null && !ImageProvider.Companion.imageTypes.isImage(file.name))
                file.name
            else
                null
        ) ?: format.name
        val progressAction = url ?: path

        // Any earlier notification for the same action is cleared before the new progress is
        // shown.
        hideNotification(progressAction)

        showProgress(
                progressAction,
                getStringWithArgs(R.string.trying_to_read_s, friendlyName)
        )

        scope.launch(ioDispatcher) {
            ctx.ensurePdfToolsLoaded()

            // A file counts as already converted only when it is not PostScript and convertToPdf
            // returns a document that is still open; the document is closed after the check, and a
            // null result means false.
            val alreadyConverted = file != null && file.extension.mimeType() != "application/postscript" && convertToPdf(
                    ctx,
                    file,
                    isHeadless = false
            )?.useSuspending { document ->
                document.isClosed()
            }?.not() ?: false
            // The intent extra overrides the local check, so a caller can mark a URL as converted
            // without the file being probed here.
            val urlAlreadyConverted = intent.getBooleanExtra("already_converted", alreadyConverted)

            // Size is only known when usage limits apply and the file still needs converting
            var fileSize: Long? = null

            if (url == null || urlAlreadyConverted.not()) {
                if (format.needsPdfTools)
                    ensurePdfToolsInstalled()

                if (isUsageEnabled)
                    // A local file's length is preferred, and the URL is only opened when there is
                    // no file.
                    fileSize = file?.length() ?:
                    url?.let {
                        val sizeUrl = URL(it)
                        try {
                            sizeUrl.openConnection().run {
                            // contentLengthLong needs API 24; older devices fall back to the int
                            // length, which cannot hold sizes over 2 GB.
                            try {
                                if (Build.VERSION.SDK_INT >= 24)
                                    contentLengthLong
                                else @Suppress("Deprecation")contentLength.toLong()
                            } finally {
                                (this as? HttpURLConnection)?.disconnect()
                            }
                        }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine stops instead of reporting
                            // a processing failure.
                            throw e
                        } catch (e: IOException) {
                            warn(e)

                            withContext(mainDispatcher) {
                                showFailure(intent, path, getStringWithArgs(R.string.failed_to_process_s, friendlyName))
                            }

                            // Failing to read the size ends the job, so convertFile is never
                            // called for this file.
                            return@launch
                        } catch (e: Throwable) {
                            error(e)

                            withContext(mainDispatcher) {
                                showFailure(intent, path, getStringWithArgs(R.string.failed_to_process_s, friendlyName))
                            }

                            return@launch
                        }
                    }
            }

            info("Handling file $path ($friendlyName)")

            // convertFile runs on the main dispatcher, after all blocking work has finished on the
            // IO dispatcher.
            withContext(mainDispatcher) {
                convertFile(
                        intent,
                        url,
                        urlAlreadyConverted,
                        alreadyConverted,
                        this@ConvertToPdfService,
                        path,
                        friendlyName,
                        prefs,
                        fileSize,
                        file
                )
            }
        }
    }
}
