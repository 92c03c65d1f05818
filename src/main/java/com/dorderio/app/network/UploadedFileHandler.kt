/*
 * Finishes a ConvertToPdfService conversion once the uploaded result file is known. A null file
 * means failure: the shown error depends on whether the extension of the source path maps to the
 * service's format MIME type. A non-null file is resolved to an uploaded URI on the IO dispatcher,
 * recorded as a completed PDF download, and announced through the service's success event. Then
 * either PdfImportService is started for editing or a delayed "cmdFileDownloaded" bus event is
 * posted, and the URL-keyed notification is hidden.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.utilities.mimeType
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove2
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.getNotificationManager
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.startServiceCompat
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.withContext

class UploadedFileHandler(private val service: ConvertToPdfService, private val name: String,
                          private val intent: Intent, private val folderId: Long, private val url: String,
                          private val path: String, private val prefs: SharedPreferences) {

    companion object {
        private fun storeFileKeysCallback(preferences: SharedPreferences, path: String, url: String, builder: NotificationCompat.Builder) {
            storeFileKeys(preferences, path, url, builder)
        }

        /**
         * Deletes the path-to-URL and URL-to-name preference entries for this transfer; the
         * builder argument is not read.
         */
        private fun storeFileKeys(preferences: SharedPreferences, path: String, url: String, builder: NotificationCompat.Builder) {
            preferences.remove2("prefsKeyUrlForPath_$path")
            preferences.remove2("prefsKeyNameForUrl_$url")
            preferences.contains("prefsKeyPdfFilePathForUrl_$url") // Result is not used
        }
    }

    suspend fun handleUploaded(file: File?) {
        if (file == null) {
            // On a type mismatch the hint replaces "TTF" in the string with the format's name, no
            // intent is passed, UPLOAD_OTHER is offered, and the callback clears the stored
            // preference keys.
            if (File(path).extension.mimeType() != service.format.mimeType) {
                service.showFailure(
                    null,
                    url,
                    getStringWithArgs(R.string.failed_to_process_s, name),
                    getStringRes(R.string.please_select_a_ttf_file).replace(
                        "TTF",
                        service.format.name
                    ),
                    FileAction.UPLOAD_OTHER
                ) { storeFileKeysCallback(prefs, path, url, it) }
            } else {
                // Here the type matches, so the original intent is passed with a CONTACT action
                // and the preference keys are left in place.
                service.showFailure(
                    intent,
                    url,
                    getStringWithArgs(R.string.failed_to_process_s, name),
                    action = FileAction.CONTACT
                )
            }

            return
        }

        // handleUploaded is a suspend function, so it must be called from a coroutine; only the
        // URI lookup is moved to the IO dispatcher.
        val uploadedUri = withContext(getIoDispatcher()) { uploadedPdfUri(folderId, prefs, file, service) }

        service.processingText.also { processingText ->
            OnDownload.addCompletedDownload(service, file, name, processingText, "application/pdf")
        }
        service.successEvent?.let { event -> service.notifyEvent(event, silent = false) }

        // "argEditing" defaults to false, so intents without it take the bus-event path.
        if (intent.getBooleanExtra("argEditing", false)) {
            service.startServiceCompat(service.intentFor<PdfImportService>("item" to uploadedUri, "argFolderId" to folderId).setData(null))
        } else {
            // The event carries progress 0 of 100, a "finished" text followed by the name, an OPEN
            // action, and the file path as a JSON string array.
            BusEvent(
                "cmdFileDownloaded",
                FileTransferEvent("cmdFileDownloaded", uploadedUri, 0, 100, false, true, getStringRes(R.string.finished) + "\n" + name,
                    FileAction.OPEN, gson.toJson(listOf(file.path), object : TypeToken<List<String>>() {}.type))
            ).postDelayed()
        }

        service.hideNotification(url, true)
    }
}
