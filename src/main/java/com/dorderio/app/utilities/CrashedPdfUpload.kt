package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.core.util.warn
import java.io.File
import org.json.JSONObject

/**
 * Attaches the crashed PDF to the feedback if the user consented to sharing the project, then, once the upload
 * completed, uploads the recent rolling log and attaches it as well.
 */
fun submitCrashedPdf(
    url: String,
    hasProjectConsent: Boolean,
    state: FileUpload,
    fallback: Boolean,
    scope: LifecycleCoroutineScope,
    recent: File,
    logsFileType: String,
    folder: String,
    joData: JSONObject,
    applicationContext: Context,
    ticketId: String,
    joParams: JSONObject,
    type: Support,
    sendFallbackToPremium: Boolean
) {
    warn("Crashed PDF: ${url.hideUrlIfEncryptedVersionExists()}")

    // The PDF is attached only with project consent; the log upload below ignores consent.
    if (hasProjectConsent)
        addFeedbackAttachment(joData, applicationContext, ticketId, joParams, type, sendFallbackToPremium,
            state, url.toAttachmentUrl(), fallback, "crashed_pdf")

    // Any state other than COMPLETED skips the log upload entirely.
    if (state == FileUpload.COMPLETED) {
        // The log attachment always passes fallback as true, whatever the caller's fallback.
        scope.uploadFileToS3OrDefault2(recent.copyContentUriToTempFile(), logsFileType, folder) { uploadState, uploadedUrl, _, _ ->
            addFeedbackAttachment(joData, applicationContext, ticketId, joParams, type, sendFallbackToPremium,
                uploadState, uploadedUrl, true, "rollingLogRecent")
        }
    }
}
