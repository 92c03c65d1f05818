package com.dorderio.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.businesscards.R
import java.util.concurrent.ConcurrentHashMap

/*
 * Notification channels and builder shortcuts. A channel id starts with its importance, as in
 * "2.info" (low) or "4.error" (high); ids without that prefix get the default importance. A channel
 * is created once and keeps its settings, so later calls only give back its id.
 */

/** The ids of the channels made or found in this process. */
val createdChannelIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

val channelIds: Set<String>
    get() = createdChannelIds

/** The importance a channel id starts with, e.g. 2 for "2.info". */
private fun importanceOf(channelId: String): Int =
    channelId.substringBefore('.').toIntOrNull()
        ?.coerceIn(NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_MAX)
        ?: NotificationManager.IMPORTANCE_DEFAULT

/** Creates the channel [id] named [name] unless it exists; gives the id. */
fun NotificationManager.ensureNotificationChannel(id: String, name: String): String {
    if (id in createdChannelIds)
        return id
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getNotificationChannel(id) == null)
        createNotificationChannel(NotificationChannel(id, name, importanceOf(id)))
    createdChannelIds += id
    return id
}

@JvmName("ensureNotificationChannelOf")
fun ensureNotificationChannel(manager: NotificationManager, id: String, name: String): String =
    manager.ensureNotificationChannel(id, name)

fun Context.getNotificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.ensureNotificationChannel(id: String, name: String): String =
    getNotificationManager().ensureNotificationChannel(id, name)

/** The app's general channel, "2.info". */
fun Context.ensureNotificationChannel(): String = ensureNotificationChannel("2.info", getString(R.string.system))

fun Context.ensureChannel(id: String, name: String): String = ensureNotificationChannel(id, name)

fun NotificationManager.ensureChannel(id: String, name: String): String = ensureNotificationChannel(id, name)

fun NotificationManager.ensureInfoChannel(id: String, name: String): String = ensureNotificationChannel(id, name)

fun NotificationManager.createChannel(id: String, name: String): String = ensureNotificationChannel(id, name)

/** As ensureNotificationChannel; callers run it off the main thread. */
fun NotificationManager.ensureNotificationChannelAsync(id: String, name: String): String = ensureNotificationChannel(id, name)

// Builder

/** An action whose title is the string resource [title]. */
fun NotificationCompat.Builder.addActionWithTitle(@DrawableRes icon: Int, @StringRes title: Int, intent: PendingIntent?): NotificationCompat.Builder =
    addAction(icon, mContext.getString(title), intent)

fun NotificationCompat.Builder.addAction(@DrawableRes icon: Int, @StringRes title: Int, intent: PendingIntent?): NotificationCompat.Builder =
    addActionWithTitle(icon, title, intent)

fun NotificationCompat.Builder.applyTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

/** Shows [status] as the notification's sub text. */
fun NotificationCompat.Builder.applyStatus(status: CharSequence?): NotificationCompat.Builder = setSubText(status)
