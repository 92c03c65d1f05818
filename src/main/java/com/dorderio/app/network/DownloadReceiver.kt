/*
 * Handles the broadcast for a finished system download. It looks up the download's row in
 * DownloadManager. On success it hands off to OnReceiveJob when a share request is stored for that
 * download id, and otherwise calls onCompleted. Any other status goes to onFailure. onCompleted
 * either records the file as a PDF in user preferences, posts a conversion-success bus event and
 * shows the "downloaded" notification, or passes the file to an OnDownload handler. onFailure
 * posts a warning notification with a retry action that restarts DownloadMonitorService. All of
 * this runs in a coroutine on defaultContext, and UI calls switch to mainDispatcher.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.getUserPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.edit2
import com.dorderio.core.base.get
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.isNougatOrLater
import com.dorderio.core.base.remove2
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.coroutineScopeOf
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.defaultContext
import com.dorderio.core.util.ensureInfoChannel
import com.dorderio.core.util.fileNameOf
import com.dorderio.core.util.info
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.makePendingService
import com.dorderio.core.util.notificationManager
import com.dorderio.core.util.setNotificationText
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.warn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onReceive returns at once; the query and the preference work run later in a coroutine
        // launched from coroutineScopeOf(context).
        coroutineScopeOf(context).launch(defaultContext) {
            // A missing extra yields 0L, which is then used unchanged as the query filter id.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The download's pending request is stored with the account (FileNotificationService.startDownload)
            val userPrefs = getUserPrefs()
            // This is non-null only when the receiving context itself implements OnDownload;
            // otherwise the handler calls below are skipped through safe calls.
            val onDownload = context as? OnDownload

            // Look up the finished download's state in the system download manager
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                // A null URI column becomes an empty string instead of ending processing, so
                // fileNameOf and the preference keys still get a value.
                val url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) ?: ""
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                // Every status other than STATUS_SUCCESSFUL goes to the failure branch, including
                // rows that are still pending, running or paused.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        ?.let { Uri.parse(it).path } ?: ""
                    // The key is per download, e.g. prefsKeyShareAfterDownload_42 for id 42; when
                    // it is absent, onCompleted is called with a null requestId.
                    val requestId = userPrefs.getString("prefsKeyShareAfterDownload_$downloadId", null)
                    // The pending request itself is read back by OnReceiveJob, which completes the download with it.
                    if (requestId != null) with(OnReceiveJob(intent, context, this@DownloadReceiver)) { run() }
                    else onCompleted(downloadId, url, path, context, requestId, onDownload, userPrefs)
                } else {
                    // COLUMN_REASON holds DownloadManager's numeric reason code, which is put into
                    // the message unchanged.
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    onFailure(downloadId, url, fileNameOf(url), "Download failed: $reason", context, onDownload)
                }
            }
        }
    }

    /**
     * Chooses one of three outcomes. An empty path is reported as a failure. If the stored
     * prefsKeyPdfFilePathForUrl_ value for the URL is not this download id as text, the file goes
     * to the share handler or the plain notification. Otherwise the file is recorded in the PDF
     * list.
     */
    internal suspend fun onCompleted(downloadId: Long, url: String, path: String, context: Context, requestId: String?, onDownload: OnDownload?, userPrefs: SharedPreferences) {
        info("Download completed: $downloadId to $path")

        // An empty path means the local URI was missing or had no path, so nothing is stored and
        // the user sees a localized failure message.
        if (path.isEmpty()) {
            warn("DOWNLOAD MISSING FILE PATH")
            val fileName = fileNameOf(url)
            onFailure(
                downloadId,
                url,
                fileName,
                getStringWithArgs(
                    R.string.failed_to_download_s,
                    fileName
                ) + " " + getStringRes(R.string.please_try_again_soon),
                context,
                onDownload
            )
            return
        }
        else if (userPrefs.getString("prefsKeyPdfFilePathForUrl_$url") != downloadId.toString()) {
            // The share-request key is removed before execute, so a later broadcast for the same
            // id reads null and takes the plain-notification path.
            if (requestId != null) {
                userPrefs.remove2("prefsKeyShareAfterDownload_$downloadId")

                onDownload?.execute(context, path, url, requestId, userPrefs, downloadId = downloadId)
            } else
                withContext(mainDispatcher) { OnDownload.showDownloaded(context, downloadId, url, path) }
        } else {
            info("About to add $path to existing PDFs")
            // This reads the URL list stored as JSON under prefsKeyPdfUrls; the "[]" default gives
            // an empty mutable list when nothing has been saved yet.
            val existingPdfs = userPrefs.get<MutableList<String>>("prefsKeyPdfUrls", "[]")

            // A URL that is already listed is not added again and no event is posted, but the
            // downloaded notification is still shown.
            if (!existingPdfs.contains(url)) {
                // Inserting at index 0 keeps the list ordered newest first.
                existingPdfs.add(0, url)

                val pdfConvertSuccess = FileTransferEvent(
                        "cmdPdfConvertSuccess",
                        url,
                        NotificationService.getNotificationId(url),
                        100,
                        false,
                        false,
                        ""
                )

                info("Added PDF, about to post $pdfConvertSuccess")

                // A single edit writes the updated list, the mappings from URL to path and from
                // path to URL, the latest convert status, and the moved folder id.
                userPrefs.edit2 {
                    putString("prefsKeyPdfUrls", existingPdfs.toJson())
                    putString("prefsKeyPdfFilePathForUrl_$url", path)
                        .putString("prefsKeyUrlForPath_$path", url)
                    putString("prefsKeyConvertStatus", pdfConvertSuccess.toJsonString())
                    // The folder id saved under the download id moves to a key for the path, e.g.
                    // prefsKeyPdfFolderIdForPath_42 = 7 becomes
                    // prefsKeyPdfFolderIdForPath_/x/a.pdf = 7. A value of 0 counts as no folder
                    // and is not copied, but the old key is removed either way.
                    userPrefs.getLong("prefsKeyPdfFolderIdForPath_$downloadId", 0L).let { prefsKeyPdfFolderIdForPath ->
                        remove("prefsKeyPdfFolderIdForPath_$downloadId")
                        if (prefsKeyPdfFolderIdForPath != 0L)
                            putLong("prefsKeyPdfFolderIdForPath_$path", prefsKeyPdfFolderIdForPath)
                    }
                }

                // The bus event is posted only after the edit block and uses the event's own name.
                withContext(ioDispatcher) { BusEvent(pdfConvertSuccess.event, data = pdfConvertSuccess).postDelayed() }
            } else
                info("Already added")

            withContext(mainDispatcher) { OnDownload.showDownloaded(context, downloadId, url, path) }
        }
    }

    internal suspend fun onFailure(
        downloadId: Long,
        url: String?,
        name: String?,
        errorMessage: String,
        context: Context,
        onDownload: OnDownload?,
        pendingIntent: PendingIntent? = null
    ) {
        // The generic error text applies only when url is null and the message mentions firmware;
        // in that case the retry action below is left out.
        val error: String? = if (url == null && errorMessage.contains("firmware")) {
            "Error, can't process download"
        } else null

        val notificationManager = notificationManager(context)
        // The same id is used for the notification and for the retry service intent built below.
        val notificationId = NotificationService.getNotificationId(downloadId.toString())
        val channel = notificationManager.ensureInfoChannel("2.info", getStringRes(R.string.system))
        // A known name gives a short localized message; without one, the raw error is followed by
        // a hint to check notifications.
        val messageText = when {
            name != null -> getStringWithArgs(R.string.failed_to_download_s, name)
            else -> "$errorMessage\n${getStringWithArgs(R.string.check_your_notifications_for_requested_download)}"
        }
        val retry = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setColor(context.accentColor())
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentText(messageText)
            .setContentIntent(pendingIntent)

        if (error != null) {
            retry.setNotificationText(error)
            warn("$error: $errorMessage")
        } else {
            // With no error text, an offline device gets a connection hint; on an online device
            // before Nougat, the app name is set as the title.
            if (!context.isNetworkAvailable())
                retry.setNotificationText(getStringRes(R.string.please_check_your_connection))
            else if (!isNougatOrLater)
                retry.setContentTitle(SupportContact.appName())
        }

        if (error == null) {
            // The retry action restarts DownloadMonitorService with the download id, URL and name
            // as extras.
            retry.addActionWithTitle(
                R.drawable.ic_refresh_24dp,
                R.string.retry,
                context.makePendingService(
                    notificationId,
                    context.createIntent(DownloadMonitorService::class.java,
                        DownloadManager.EXTRA_DOWNLOAD_ID to downloadId,
                        "item" to url,
                        "text" to name
                    ),
                    false
                )
            )
        }

        // A supplied pendingIntent also becomes a "contact support" action next to retry.
        if (pendingIntent != null) {
            retry.setContentIntent(pendingIntent)
            retry.addAction(
                R.drawable.ic_outline_mail_outline_24px,
                getStringWithArgs(R.string.contact_s, SupportContact.name()),
                pendingIntent
            )
        }

        notificationManager.notify(notificationId, retry.build())

        // The failure is reported to FileNotificationService only when a URL is known; a null name
        // falls back to the file name taken from the URL.
        withContext(mainDispatcher) { if (url != null) FileNotificationService.postDownloadFail(url, name ?: fileNameOf(url)) }
    }
}
