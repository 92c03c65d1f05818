/*
 * Decides what follows a download attempt. When showActionFlags is false, it shows a failure
 * notification with a retry intent. On a retried web-view failure, that notification also offers a
 * support contact action. Otherwise it picks a DOC, small-PDF, split-PDF or ordered export and
 * then hides the progress notification for the key.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.pendingIntentFlags
import java.util.UUID

internal suspend fun invokeWithFlags(
    ds: DownloadProjectService, 
    project: Project, 
    isZip: Boolean, 
    format: Format, 
    key: String, 
    title: String, 
    pages: IntArray, 
    requestId: String,
    shrink: Boolean, 
    splitPdf: Boolean, 
    retryIntent: Intent, 
    preferredPackageName: String?, 
    options: PrintOrder?,
    fromRetry: Boolean, 
    showActionFlags: Boolean, 
    setWebViewFlags: Boolean
) {
    if (!showActionFlags) {
        // The message says "failed to process" for PDF print downloads and "failed to download"
        // otherwise. The internet-connection hint is added only when setWebViewFlags is false. The
        // CONTACT action and the report-issue button appear only when fromRetry and
        // setWebViewFlags are both true.
        ds.showFailure(retryIntent, key,
            getStringWithArgs(if(ds.isPdfPrintDownloadOf()) R.string.failed_to_process_s else R.string.failed_to_download_s, title) +
                ("".takeIf { setWebViewFlags } ?: "\n${getStringRes(R.string.please_check_your_internet_connection_and_try_again)}"),
            action = (FileAction.CONTACT).takeIf { fromRetry && setWebViewFlags })
        { it.addReportIssueAction(fromRetry, setWebViewFlags, ds) }
    } else {
        // Branch order matters: for a non-zip PDF, shrink wins over splitPdf. Zip downloads and
        // any other format fall through to exportWithOrder.
        if (isZip.not() && format == Format.DOC)
            ds.exportFor(project, key, title, ExportFormat.DOC, pages, requestId)
        else if (isZip.not() && format == Format.PDF && shrink)
            ds.startPdfExportFor(project, key, title, ExportFormat.SMALL_PDF, pages, requestId, splitPdf)
        else if (isZip.not() && format == Format.PDF && splitPdf)
            ds.exportFor(project, key, title, ExportFormat.PDF, pages, requestId)
        else
            ds.exportWithOrder(retryIntent, format, key, title, preferredPackageName, options, requestId)

        ds.hideNotification(key)
    }
}

/**
 * A fresh random UUID gives each PendingIntent its own request code, so earlier report-issue
 * intents are not reused.
 */
private fun NotificationCompat.Builder.addReportIssueAction(fromRetry: Boolean, setWebViewFlags: Boolean, ds: DownloadProjectService) {
    if (fromRetry && setWebViewFlags) {
        val ri = RedirectTarget.REPORT_ISSUE
        addAction(R.drawable.ic_chat_bubble_white_24dp,
            getStringWithArgs(R.string.contact_s, SupportContact.contactName()),
            PendingIntent.getActivity(ds, NotificationService.getNotificationId(UUID.randomUUID().toString()),
                ds.intentFor(RedirectActivity::class.java, "index" to ri.ordinal, "item" to "download_timeout"),
                pendingIntentFlags()))
    }
}
