package com.dorderio.app.utilities

import android.app.DownloadManager
import android.content.Context
import android.media.MediaCodecList
import android.net.Uri
import android.os.Environment
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.network.NotificationService
import com.dorderio.core.util.warn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Downloads through the system download manager, notifications of the app's services, and waits
 * for what a screen needs before it can go on.
 */

// Notifications and downloads --------------------------------------------------------------------

/** Cancels notification [notificationId] of the service [T], through the service while it runs. */
inline fun <reified T : NotificationService> Context.cancelNotification(notificationId: Int) =
    NotificationService.cancelById<T>(this, notificationId)

/**
 * Hands [url] to the download manager, saved as [name] in Downloads; [callback] gets the download
 * id, or null when the download could not be started.
 */
fun enqueueDownload(context: Context, url: String, name: String, mimeType: String?, callback: (Long?) -> Unit) {
    val id = try {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        mimeType?.let { request.setMimeType(it) }
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        warn("Could not download $url", e)
        null
    }
    callback(id)
}

/** Downloads [url] again as [name]; [formatKey] is the file extension the download should have. */
fun Context.downloadFile(url: String?, name: String?, formatKey: String?, isRetry: Boolean) {
    url ?: return
    val fileName = name ?: url.substringBefore('?').substringAfterLast('/')
    enqueueDownload(this, url, fileName, formatKey?.lowercase()?.mimeType()) { id ->
        Analytics.logEvent("Download file", mapOf("retry" to isRetry.toString(), "started" to (id != null).toString()))
    }
}

// Waiting for what a screen needs ----------------------------------------------------------------

/** Waits until the remote config is loaded, at most ten seconds. */
suspend fun awaitAppReady() {
    withTimeoutOrNull(10_000L) {
        while (Dorderio.pushData == null) delay(100L)
    }
}

/** Whether Google Play services work on this device (needed for wallet passes and sign-in). */
fun Context.awaitGoogleServices(): Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

/** Whether the device can play the app's video previews (H.264). */
suspend fun awaitMediaSupport(): Boolean = withContext(Dispatchers.IO) {
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        !info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) }
    }
}

/**
 * Whether the user may schedule posts: the scheduler is in this app and part of the plan (Pro or
 * a company workspace). Otherwise the upgrade screen is offered and false returned.
 */
suspend fun Fragment.awaitSchedulerAccess(): Boolean {
    if (canSchedule() && (hasProAccess() || hasActiveCompany())) return true
    if (canSchedule()) activity.showUpgrade("Scheduler")
    return false
}

suspend fun Fragment.ensureSchedulerAccess(): Boolean = awaitSchedulerAccess()

/** Features can be unlocked through the Fluer app while it is offered and the user has no plan. */
fun canUnlockViaFluer(): Boolean = App.FLUER.isEnabled() && !hasProAccess()
