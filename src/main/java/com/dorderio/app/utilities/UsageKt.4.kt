@file:JvmName("UsageKt")

package com.dorderio.app.utilities

import android.os.Build
import android.util.Log
import com.dorderio.app.Dorderio
import com.dorderio.app.MapHelper
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.core.base.getChromeVersion
import com.dorderio.core.base.getDebugPackageName
import com.dorderio.core.base.getNetworkOperatorOrUnknown
import com.dorderio.core.base.getString
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.log
import com.dorderio.core.util.runOn
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.panavtec.drawableview.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

private val cacheLock by lazy { Mutex() }
private val companyLogoScope by lazy { CoroutineScope(CoroutineName("Logo saving") + Dispatchers.IO) }

@JvmField val analyticsEnabled = false
@JvmField val analyticsPaused = Config.disabledMetrics().any { it.startsWith(Metric.DISABLED_METRIC_GROUP_ANALYTICS) }
@JvmField val analyticsReady = false
@JvmField var error: Throwable? = null

suspend fun sendEventSuspending(
    event: String,
    attributes: Map<String, Any>? = null,
    metrics: Map<String, Any>? = null,
    extraEndpointAttributes: Map<String, Any>? = null,
    sessionId: String = "",
    startTime: Long = 0L,
    endTime: Long = 0L
) = runOn(backgroundDispatcher()) {
    val isIgnored = shouldSkipEvent(event)
    val hasAnalyticsPermission =
        isNotLoggedIn2() || Dorderio.pushData?.optJSONObject("analytics")?.optBoolean("pinpoint_open") == true

    if (isIgnored) {
        info("Analytics event not created (skipped): $event")

        // A skipped event still flushes the queue when it is not empty and analytics is permitted;
        // otherwise there is nothing to send.
        if (Session.events.length() == 0 || !hasAnalyticsPermission)
            return@runOn
    }

    val pushToken = getPushToken()

    val firebaseToken = getFirebaseToken()

    // Session events need permission and are dropped here without being queued, unlike other
    // events.
    if (!hasAnalyticsPermission && event.contains("_session.")) {
        info("Analytics event not created (not signed in): $event")
        return@runOn
    }

    // Without a token, the event is retried only after a token is fetched. If the fetch fails, the
    // event is dropped.
    if (firebaseToken == null) {
        if (
            suspendCancellableCoroutine<Boolean> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = if(task.isSuccessful) task.result else null
                    // This stores the result even when it is null.
                    setPushToken(token)

                    if(token != null) {
                        info("Push token refreshed")
                        Analytics.logEvent("notifications_token_refreshed")
                    }

                    cont.resume(token != null, null)
                }
            } &&
            pushToken == getPushToken()
        ) {
            sendEventSuspending(event, attributes, metrics, extraEndpointAttributes, sessionId, startTime, endTime)
        }

        return@runOn
    }

    val isPurchase = event == "purchase_g"

    // The queue is copied and cleared under the lock, so concurrent calls never send the same
    // queued events twice.
    val json = Session.mutex.withLock {
        val events = Session.events.let { events ->
            if (events.length() > 0) {
                JSONArray(events.toString()).also {
                    Session.events = JSONArray()
                }
            } else
                JSONArray()
        }

        val newEvent = if (isIgnored) null else createEventJson().put("type", event)

        if (newEvent != null) {
            val eventAttributes = JSONObject()
                .put("platform", "android")
                .put("platform_version", Build.VERSION.RELEASE)
                .put("make", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("timezone", TimeZone.getDefault().id)
                .put("locale", getLocaleOrDefault().toString())
                .put("carrier", getNetworkOperatorOrUnknown())
                .put("chrome_version", getChromeVersion())
                .put("app_version_name", "6.1.5")
                .put("app_version_code", 678)
                .put("app_package_name", getDebugPackageName())
                .put("app_title", getString(R.string.app_name))

            attributes?.forEach { eventAttributes.put(it.key, it.value) }

            newEvent.put("attributes", eventAttributes)

            val eventMetrics = JSONObject()
                .put("timestamp", System.currentTimeMillis())

            metrics?.forEach { eventMetrics.put(it.key, it.value) }

            newEvent.put("metrics", eventMetrics)

            // A session block needs both an id and a positive start time.
            if (sessionId.isNotEmpty() && startTime > 0L) {
                val session = JSONObject()
                    .put("id", sessionId)
                    .put("start_timestamp", startTime)

                if (endTime > 0L)
                    session.put("stop_timestamp", endTime)

                // An open session (endTime 0) is measured up to now; for example, start 1000 and
                // now 5000 gives 4000. A closed session needs its end after its start.
                if (endTime == 0L || endTime > startTime)
                    session.put("duration", (if (endTime > 0L) endTime else System.currentTimeMillis()) - startTime)

                newEvent.put("session", session)
            }
        }

        // Walks backwards so that removals don't shift the indices still to be checked
        for (i in (0 until events.length()).reversed()) {
            // Queued events whose type is now skipped are dropped before sending.
            if (shouldSkipEvent(events.getJSONObject(i).getString("type")))
                events.remove(i)
        }

        // Leaves room for the new event unless this one is skipped
        val maxCount = if (isIgnored) 100 else 99

        // The oldest events go first. For example, 120 queued with a new event keeps the newest
        // 99, then appends the new one for 100.
        while (events.length() > maxCount)
            events.remove(0)

        if (newEvent != null)
            events.put(newEvent)

        // Without permission, the batch stays queued for a later call, and null means no request
        // is made.
        if (!hasAnalyticsPermission) {
            info("Analytics event not created (not signed in): $event")
            Session.events = events
            if (newEvent != null && !extraEndpointAttributes.isNullOrEmpty())
                Session.attributes.putAll(extraEndpointAttributes)
            null
        } else if (events.length() > 0) {
            val endpoint = createEventJson()
                .put("channel", if(isFlagCSet()) "GCM" else "CUSTOM")
                .put("address", firebaseToken)

            val endpointAttributes = JSONObject()

            endpointAttributes.put("Platform", "android")
            endpointAttributes.put("PlatformVersion", Build.VERSION.RELEASE)
            endpointAttributes.put("Make", Build.MANUFACTURER)
            endpointAttributes.put("Model", Build.MODEL)
            endpointAttributes.put("Timezone", TimeZone.getDefault().id)
            endpointAttributes.put("Locale", getLocaleOrDefault().toString())
            endpointAttributes.put("Carrier", getNetworkOperatorOrUnknown())
            endpointAttributes.put("ChromeVersion", getChromeVersion())
            endpointAttributes.put("AppVersion", "6.1.5")
            endpointAttributes.put("AppVersionCode", 678)
            endpointAttributes.put("AppPackageName", getDebugPackageName())
            // OptOut is "NONE" only when a token exists and notifications are explicitly enabled.
            endpointAttributes.put("OptOut", if (getFirebaseToken() != null && getNotificationsEnabled() == true) "NONE" else "ALL")

            // Later puts win: extra endpoint attributes override session attributes, which
            // override these defaults.
            Session.attributes.forEach { endpointAttributes.put(it.key, it.value) }

            extraEndpointAttributes?.forEach { endpointAttributes.put(it.key, it.value) }

            endpoint.put("attributes", endpointAttributes)

            JSONObject()
                .put("events", events)
                .put("endpoints", JSONArray().apply { put(endpoint) })
        } else {
            // Nothing to send, so the queue is left empty and no request is made.
            Session.events = events
            null
        }
    } ?: return@runOn

    val response = Dorderio.sharedRepository.api.sendRequest<JSONObject>(
        filePart = "business/event",
        data = json.toRequestBody(),
        apiEndpoint = ServerConfig.apiUrl(),
        isAuthorised = !isNotLoggedIn2(),
        methodType = MethodType.POST,
        showProgress = false,
        showError = true,
        showErrorAnyStatusCode = false,
        skipCallback = false,
        resultType = JSONObject::class,
        typeToken = if (JSONObject::class !in allowedTypes) object : TypeToken<JSONObject>() {} else null
    )

    if (response.status > 299) {
        // Purchases log as errors. A 403 while isNotLoggedIn2() is false logs at debug level;
        // everything else is a warning.
        val level = if (isPurchase) Log.ERROR else if (isNotLoggedIn2() || response.status != HttpsURLConnection.HTTP_FORBIDDEN) Log.WARN else Log.DEBUG
        log(level, "Analytics event failed: $event, response ${response.status} ${response.result}")
        Session.mutex.withLock {
            // The sent batch is put back so the next call retries it.
            json.optJSONArray("events")?.let { cachedEvents ->
                Session.events = cachedEvents
            }
            if (!extraEndpointAttributes.isNullOrEmpty())
                Session.attributes.putAll(extraEndpointAttributes)
        }
        if (isPurchase)
            Analytics.logEvent("${event}_${response.status}", MapHelper.createMap("flavor", "dorderioBizc"), flush = false)
    } else {
        val responseEvents = response.result?.optJSONArray("events")

        val success = Session.mutex.withLock {
            // On success, the queue and pending endpoint attributes are cleared.
            if (Session.events.length() > 0)
                Session.events = JSONArray()

            if (!Session.attributes.isEmpty())
                Session.attributes.clear()

            // Success is reported only for purchases whose event type appears in the response's
            // events.
            isPurchase &&
            responseEvents != null &&
            responseEvents.filterJsonArray { it.optString("type") == event }.isNotEmpty()
        }
        info("Analytics event created: $event, response ${response.status} ${if (success) response.result else ""}")
        if (success) {
            Analytics.logEvent("${event}_${response.status}", MapHelper.createMap("flavor", "dorderioBizc"), flush = false)
        }
    }
}
