/*
 * Decodes a base64 data URL from the design editor into a file, shows a progress notification
 * while writing, then either records the result as a completed download or hands it to a share
 * target. The whole pipeline runs inside one labelled block, so any step can stop early without
 * counting as a failure. Errors other than coroutine cancellation are logged and replaced by a
 * warning notification that links to issue reporting, and the pending export is told the save
 * failed. Afterwards, activity.onFileDownloadFinished is called on the UI dispatcher whether or
 * not an error was caught.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.network.Format
import com.dorderio.app.network.OnDownload
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.mimeTypeForExtension
import com.dorderio.app.utilities.videoEditorEnabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.gson
import com.dorderio.core.base.resString
import com.dorderio.core.base.skipNotificationTitle
import com.dorderio.core.base.storageDir
import com.dorderio.core.util.applyStatus
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.prepareForShare
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.useSuspending
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * notificationId is reused for the progress notification, the failure notification and the
 * PendingIntent request code, so a failure notice takes the place of the progress notice under the
 * same id.
 */
internal suspend fun NotificationManager.fileDownloadWork(activity: DesignEditorActivity, shareToPackage: String?, format: Format, nameWithoutExtension: String, mimeType: String, nameWithExtension: String, notificationId: Int, dataUrl: String, project: Project, shareToComponent: String?, export: DesignEditorActivity.PendingExport) {
    // Yields the thrown error, or null when the work finished or stopped early
    val error: Throwable? = try {
        run download@{
            val sharing = shareToPackage != null
            // A separate shared folder is chosen only when sharing to another package; plain
            // downloads and shares to this app pass a null folder, and the last argument to
            // createOutputFile is true exactly when a folder was chosen.
            val folder = if (sharing && shareToPackage != App.THIS.ownPackage())
                File(storageDir, if (mimeType.startsWith("video")) "shared_videos" else "shared_images")
            else null

            val (file, outUri) = format.createOutputFile(activity, nameWithoutExtension, folder, folder != null)
            activity.notificationBuilder?.setContentText(nameWithExtension)?.applyStatus(resString(R.string.downloading_file))
            // Without a builder on the activity, the block ends before any bytes are written and
            // no error is reported.
            val notification = activity.notificationBuilder?.build() ?: return@download
            notify(notificationId, notification)
            // Everything after the first ";base64," marker is treated as the payload; if the
            // marker is missing, substringAfter returns the whole string and that is what gets
            // decoded.
            val data = dataUrl.substringAfter(";base64,")

            // A content URI from createOutputFile takes precedence; only when it is null is the
            // File opened directly.
            val stream: OutputStream = if (outUri != null)
                activity.contentResolver?.openOutputStream(outUri) ?: return@download
            else FileOutputStream(file)
            stream.useSuspending {
                it.write(Base64.decode(data, Base64.DEFAULT))
            }

            // The progress notice is removed before the bus event is sent; a later failure posts a
            // fresh notification under the same id.
            activity.notificationBuilder = null
            cancel(notificationId)
            // Only plain downloads and shares to this app are added to the completed-downloads
            // list; shares to other packages are not.
            if (!sharing || shareToPackage == App.THIS.ownPackage()) {
                OnDownload.addCompletedDownload(activity, file, mimeType = mimeType)
            }

            val path = file.path
            val status = if (!sharing) resString(R.string.download_complete) else resString(R.string.processing)
            // The event reports progress 0 to 100 as finished, with the status on one line and the
            // file name on the next; the OPEN action is attached only for plain downloads.
            val event = BusEvent(
                "cmdFileDownloaded",
                FileTransferEvent(
                    "cmdFileDownloaded", path, 0, 100, false, !sharing, "$status\n$nameWithExtension",
                    if (sharing) null else FileAction.OPEN,
                    gson.toJson(listOf(file.path), object : TypeToken<List<String>>() {}.type)
                )
            )
            withContext(uiDispatcher()) {
                event.send()
            }

            // Videos shared to this app itself are opened here instead of through a share intent
            if (shareToPackage == App.THIS.ownPackage() && mimeType.startsWith("video") && videoEditorEnabled()) {
                val target = RedirectTarget.FileTarget(file.path, file.extension)
                withContext(uiDispatcher()) {
                    activity.openRedirect(target)
                }
                return@download
            }

            // Plain downloads end here, so the remaining steps run only when sharing.
            if (!sharing) return@download

            // The authority must equal packageName plus ".fileprovider" for the URI to resolve,
            // and the target package gets read permission before the share intent is built.
            val fileUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            activity.grantUriPermission(shareToPackage, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uris = listOf(fileUri)
            val type = mimeTypeForExtension(file.extension)
            val intent = project.shareIntent(uris, shareToPackage, type, shareToComponent)
            intent.prepareForShare()

            withContext(uiDispatcher()) {
                activity.startShare(intent, shareToComponent)
            }
        }
        null
    } catch (e: Throwable) {
        // Cancellation is rethrown, so a cancelled job posts no failure notice and never reaches
        // onFileDownloadFinished.
        if (e is CancellationException)
            throw e

        logThrowable(Log.ERROR, e)
        e
    }

    if (error != null) {
        activity.notificationBuilder = null

        val notifier = NotificationCompat.Builder(activity, ensureNotificationChannel("2.info", resString(R.string.system))).apply {
            setSmallIcon(android.R.drawable.stat_sys_warning)
            setColor(accentColor(activity))
            setAutoCancel(true)
            setOngoing(false)
            setContentText(formattedString(R.string.failed_to_download_s, nameWithExtension))
        }

        if (!skipNotificationTitle())
            notifier.setContentTitle(SupportContact.title())

        // Using notificationId as the request code keeps each failed download's PendingIntent
        // separate; the notification body and its action button both open the same report target.
        val actionPendingIntent = PendingIntent.getActivity(
            activity,
            notificationId,
            activity.intentFor<RedirectActivity>(
                "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                "item" to "${format.key}_save_error"
            ),
            pendingIntentFlags()
        )
        notifier.setContentIntent(actionPendingIntent)
        notifier.addAction(
            R.drawable.ic_rocket_gradient,
            formattedString(R.string.contact_s, SupportContact.contactName()),
            actionPendingIntent
        )

        notify(notificationId, notifier.build())

        // onFailed runs on mainDispatcher, while the other UI calls here use uiDispatcher().
        withContext(mainDispatcher) {
            export.onFailed(project, nameWithExtension)
        }
    }

    withContext(uiDispatcher()) {
        activity.onFileDownloadFinished()
    }
}
