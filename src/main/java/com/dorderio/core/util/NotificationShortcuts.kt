package com.dorderio.core.util

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/*
 * The notification manager and the other system services the notifications and downloads use.
 */

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun notificationManager(context: Context): NotificationManager = context.notificationManager

/** Work started by [withNotificationManager] that outlives its caller. */
private val notificationWorkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Runs [block] with the notification manager as receiver and argument. With [inBackground] it runs off the main
 * thread, in [scope] when given, and its failure is logged rather than thrown.
 */
fun Context.withNotificationManager(
    inBackground: Boolean = false,
    scope: CoroutineScope? = null,
    block: NotificationManager.(NotificationManager) -> Unit
) {
    val manager = notificationManager

    if (!inBackground)
        manager.block(manager)
    else
        (scope ?: notificationWorkScope).launch(Dispatchers.IO) {
            try {
                manager.block(manager)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                writeLog(Log.WARN, null, t)
            }
        }
}

/** The id of the notification channel [id], created with [name] first where channels exist. */
fun Context.obtainChannel(id: String, name: String): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(id) == null)
        notificationManager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
    return id
}

fun NotificationCompat.Builder.setNotificationText(text: CharSequence?): NotificationCompat.Builder = setContentText(text)

fun NotificationCompat.Builder.setNotificationTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

/** The system services behind notifications, downloads and network checks. */
object NotificationUtils {
    @JvmStatic
    fun getManager(context: Context): NotificationManager = context.notificationManager

    @JvmStatic
    fun getDownloadManager(context: Context): DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @JvmStatic
    fun getConnectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun telephonyManager(context: Context): TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
}
