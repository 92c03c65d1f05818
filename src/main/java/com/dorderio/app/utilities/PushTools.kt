/*
 * Turns push payloads that use "pinpoint." keys into the "gcm.n." data keys Firebase Cloud
 * Messaging uses to show a notification, and logs analytics events for each push.
 * applyNotificationPayload reads the message's intent extras and works out the event source type
 * and attributes. It starts an asynchronous analytics log, then copies title, body, icons,
 * channel, link and deep-link query values into those same extras. Finally it builds a new
 * RemoteMessage from every extra. Each lookup goes through getNotificationString, so a key may
 * also arrive without its prefix. notificationsEnabled keeps the result of the most recent
 * permission check.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.dorderio.app.model.EventSourceType
import com.dorderio.core.base.getDeviceIdOrUnknown
import com.dorderio.core.base.getSessionCount
import com.dorderio.core.util.coroutineScopeOf
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.nullIfBlank
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.startsWithHttp
import com.dorderio.core.util.warn
import com.dorderio.core.util.withContextSafe
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

private val urlRegex by lazy { createUrlRegex() }

/**
 * Null until areNotificationsEnabled has finished once; after that it holds the result of the
 * latest check.
 */
var notificationsEnabled: Boolean? = null

/**
 * Runs on the IO dispatcher; comparing with true turns a null result from withContextSafe into
 * false.
 */
suspend fun Context.areNotificationsEnabled(): Boolean = withContextSafe(getIoDispatcher()) {
    NotificationManagerCompat.from(this@areNotificationsEnabled).areNotificationsEnabled().also { notificationsEnabled = it }
} == true

private fun createUrlRegex() = "[a-z]+://.+".toRegex()

val RemoteMessage.largeIconUrl: String?
    get() = toIntent().extras?.getNotificationString("pinpoint.notification.imageIconUrl")?.nullIfBlank()

val RemoteMessage.smallIconUrl: String?
    get() = toIntent().extras?.getNotificationString("pinpoint.notification.imageSmallIconUrl")?.nullIfBlank()

// Falls back to the key without its "pinpoint.notification." and "pinpoint." prefixes.
private fun Bundle.getNotificationString(key: String): String? =
    getString(key) ?: getString(key.removePrefix("pinpoint.notification.").removePrefix("pinpoint."))

/**
 * Only the exact value "1" marks a push as silent; "true" does not, unlike the sticky flag set
 * further down.
 */
val RemoteMessage.isSilent: Boolean
    get() = toIntent().extras?.getNotificationString("pinpoint.notification.silentPush") == "1"

/**
 * Logs the event source attributes found in the extras of a push notification intent.
 */
fun logEventSource(data: Intent) {
    // An intent without extras logs nothing.
    val extras = data.extras ?: return
    val eventSourceType = EventSourceType.fromExtras(extras)
    val eventAttributes = eventSourceType.attributeParser().parse(extras)
    Analytics.logEvent(eventSourceType.eventName, eventAttributes)
}

/**
 * Logs the event source attributes of an incoming push and converts its Pinpoint payload into the notification data
 * fields understood by Firebase Cloud Messaging.
 */
fun RemoteMessage.applyNotificationPayload(context: Context): RemoteMessage {
    // Read before the coroutine starts, so the value reflects the moment the push arrived, not
    // when the event is logged.
    val appIsInForegroundState = getSessionCount() > 0

    val extras = toIntent().extras
    if (extras == null) {
        warn("Push notification received without payload: $messageId")
        return this
    }

    info("Push notification received with payload: ${toIntent().extras}")

    val eventSourceType = EventSourceType.fromExtras(extras)
    val eventAttributes = eventSourceType.attributeParser().parse(extras)

    // The campaign is copied only when the attributes hold it and the extras do not already have
    // one.
    if (!extras.containsKey("campaign") && eventAttributes.containsKey(eventSourceType.campaignKey))
        // For example, extras without "campaign" but with attributes that hold campaignKey gain
        // that value under "campaign". A deep link to the "upgrade" or "credits" host may replace
        // it later.
        extras.putString("campaign", eventAttributes[eventSourceType.campaignKey])

    eventAttributes["isAppInForeground"] = appIsInForegroundState.toString()

    // The launch does not block, so this function can return before the event is logged.
    // isOptedOut is added before logEvent inside the same coroutine.
    coroutineScopeOf(context).launch {
        if (!context.areNotificationsEnabled())
            eventAttributes["isOptedOut"] = "true"

        val eventName = if (appIsInForegroundState) eventSourceType.foregroundEventName else eventSourceType.backgroundEventName
        when (eventSourceType) {
            EventSourceType.CAMPAIGN, EventSourceType.JOURNEY -> info("Push notification received is a Pinpoint $eventSourceType with attributes: {${
                eventAttributes.entries.joinToString { (name, value) ->
                    """"$name": "$value""""
                }
            }}")
            EventSourceType.UNKNOWN ->
                info("Push notification received is not following Pinpoint structure, ignoring all Pinpoint logic including deep link handling and falling back to generic payload handling if there is any")
        }

        Analytics.logEvent(eventName, eventAttributes)
    }

    // This and the following early returns come after the launch, so the analytics event is still
    // logged when the payload is returned unchanged.
    if (from == null) {
        warn(Exception("Push notification has no sender: $extras"))

        return this
    }

    // Messages without Pinpoint data that already carry an FCM notification payload are left untouched
    if (eventSourceType == EventSourceType.UNKNOWN && NotificationParams.isNotification(extras)) {
        warn(Exception("Push notification already has all data required by FCM: $extras"))

        return this
    }

    // The recipient is "google.to" if present, otherwise pushToken, otherwise the device id.
    val to = extras.getString("google.to", pushToken ?: getDeviceIdOrUnknown())

    val smallIconUrl = extras.getNotificationString("pinpoint.notification.icon")
    val largeIconUrl = extras.getNotificationString("pinpoint.notification.imageUrl")
    val channelId = extras.getNotificationString("pinpoint.notification.channelId")
    val channelName = extras.getNotificationString("pinpoint.notification.channelName")
    val title = extras.getNotificationString("pinpoint.notification.title")
    val body = extras.getNotificationString("pinpoint.notification.body") ?: extras.getString("message")
    val ticker = extras.getNotificationString("pinpoint.notification.ticker")
    val color = extras.getNotificationString("pinpoint.notification.color")
    val vibrateTimings = extras.getNotificationString("pinpoint.notification.vibrateTimings")
    val visibility = extras.getNotificationString("pinpoint.notification.visibility")
    val priority = extras.getNotificationString("pinpoint.notification.priority")
    val stickyPush = extras.getNotificationString("pinpoint.notification.stickyPush")
    val link = extras.getNotificationString("pinpoint.url")
    val deepLink = extras.getNotificationString("pinpoint.deeplink")

    // With neither title nor body there is nothing to show, so the message is returned without any
    // gcm.n keys.
    if (title == null && body == null) {
        warn(Exception("Push notification has no title or body: $extras"))

        return this
    }

    var go: String? = null

    if (deepLink != null) {
        val uri = parseUri(deepLink)

        for (queryName in uri.queryParameterNames) {
            val queryParameters = uri.getQueryParameters(queryName)

            when (queryParameters.size) {
                0 -> Unit
                1 -> extras.putString(queryName, queryParameters.first())
                else -> {
                    extras.putStringArrayList(queryName, ArrayList(queryParameters))
                }
            }
        }

        extras.putString("gcm.n.link_android", deepLink)

        go = uri.host
        when (go) {
            "upgrade", "credits" -> {
                uri.path?.substringAfter("/", "")?.nullIfBlank()?.let { extras.putString("campaign", it) }
            }
            "tab" -> {
                uri.path?.replace("/", "")?.nullIfBlank()?.let { go = it }
            }
        }
    } else if (link != null) {
        val url = if (link.startsWithHttp || urlRegex.containsMatchIn(link)) link else "https://$link"

        if (url.startsWithHttp)
            extras.putString("gcm.n.link", url)
        else
            extras.putString("gcm.n.link_android", url)

        go = "url"
        extras.putString("url", url)
    }

    extras.putString("gcm.n.e", "1")  // Flags the data as a notification payload for FCM

    if (go != null) {
        info("Push notification detected deep link to open $go")
        extras.putString("go", go)
    } else {
        warn("Push notification had no deep link")
    }

    if (channelId != null)
        extras.putString("gcm.n.android_channel_id", channelId)

    if (channelName != null)
        extras.putString("channel_name", channelName)

    if (title != null)
        extras.putString("gcm.n.title", title)

    if (body != null)
        extras.putString("gcm.n.body", body)

    if (ticker != null)
        extras.putString("gcm.n.ticker", ticker)

    if (smallIconUrl != null)
        extras.putString("gcm.n.icon", smallIconUrl)

    if (color != null)
        extras.putString("gcm.n.color", color)

    if (vibrateTimings != null)
        extras.putString("gcm.n.vibrate_timings", vibrateTimings)

    if (visibility != null)
        // visibility and priority must be numeric text, because toInt throws on anything else and
        // the message is never rebuilt.
        extras.putInt("gcm.n.visibility", visibility.toInt())

    if (priority != null)
        extras.putInt("gcm.n.notification_priority", priority.toInt())

    if (stickyPush != null)
        // Only "1" or "true" make the push sticky; any other value stores false.
        extras.putBoolean("gcm.n.sticky", stickyPush == "1" || stickyPush == "true")

    if (largeIconUrl != null)
        extras.putString("gcm.n.image", largeIconUrl)

    // Only the recipient and the data are set. Every extra, including the added gcm.n keys, is
    // added as data through toString, so a null value is passed on as null.
    val builder = RemoteMessage.Builder(to)

    extras.keySet().forEach {
        builder.addData(it, extras[it]?.toString())
    }

    return builder.build()
}
