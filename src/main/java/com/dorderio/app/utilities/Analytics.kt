/*
 * Fans app analytics out to Firebase Analytics, a flavor-specific tracker, an in-app console log,
 * a first-party backend, and the OneSignal and Qonversion user identities. The helpers for
 * sign-in, purchase, checkout and similar events log a Firebase event directly and then pass their
 * data to logEvent with logFirebase false, so Firebase does not get the same event twice. logEvent
 * and logSimpleEvent send to the tracker only after OneSignal privacy consent. Until then, events
 * wait in pendingEvents and are replayed before the next consented event. Firebase calls do
 * nothing until init has set firebaseAnalytics in an enabled build.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.core.os.toPersistableBundle
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.launch
import com.dorderio.app.model.ElementAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.backgroundContext
import com.dorderio.core.util.error
import com.dorderio.core.util.toEventName
import com.dorderio.core.util.toTrackerUserId
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.dto.properties.QUserPropertyKey
import android.content.Context
import flavor.FlavorAnalytics
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger

/**
 * A single shared instance; pendingEvents is read and written under synchronized(this) in
 * storePendingEvent and flushPendingEvents, so events stored from different threads do not
 * interleave with a flush.
 */
object Analytics {
    /**
     * May be null; every use goes through a safe call, so a flavor without a tracker simply skips
     * the tracker step.
     */
    private val tracker = FlavorAnalytics.tracker
    /**
     * Set only by init in an enabled build; while it is null every Firebase call below is a no-op.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Keyed by event name, with the pair holding the data (null for a simple event) and the
     * logFirebase flag. A second event with the same name replaces the first one's values but
     * keeps its original position, since mutableMapOf keeps insertion order.
     */
    private var pendingEvents = mutableMapOf<String, Pair<Map<String, String>?, Boolean>>()

    /** The in-app console log that [roll] writes to. */
    private val consoleLogger: Logger? = Logger.getLogger("com.dorderio.app.console")

    /** The object itself, for the callers that reach it through an instance. */
    @JvmStatic
    val instance: Analytics get() = this

    /**
     * Sends the Firebase SHARE event with what as both content type and item id. A
     * CancellationException is rethrown so coroutine cancellation still propagates; any other
     * failure is reported through error instead of reaching the caller.
     */
    fun logShare(what: String, from: String) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                FirebaseAnalytics.Event.SHARE,
                bundleOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to what,
                    FirebaseAnalytics.Param.ITEM_ID to what,
                    FirebaseAnalytics.Param.METHOD to "$from",
                )
            )
            // Passing false keeps logEvent from sending a second, custom-named Firebase event on
            // top of the SHARE event above.
            logEvent("eventShare", mapOf("from" to from, "what" to what), false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Could not log share $what $from", t))
        }
    }

    /**
     * Disabled in any non-prod build and in any debug build; for example, prod true with isDebug
     * true is still disabled.
     */
    fun isDisabled() =
        !AppConfig.prod || AppConfig.isDebug

    /**
     * The Firebase event name is LOGIN, with "_failed" appended on failure. Success is also sent
     * as a Long parameter, 1 or 0.
     */
    fun logSignIn(flow: String, success: Boolean, firstAuth:Boolean) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                FirebaseAnalytics.Event.LOGIN + if (success) "" else "_failed",
                bundleOf(
                    FirebaseAnalytics.Param.METHOD to flow,
                    "success" to if (success) 1L else 0L,
                )
            )

            logEvent("eventSignIn", mapOf("flow" to flow, "success" to "$success"), false)

            // A first authentication also emits a simple event, for example "First auth failed"
            // when success is false.
            if (firstAuth) {
                logSimpleEvent("First auth ${if (!success) "failed" else "success"}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Could not log sign in $flow $success", t))
        }
    }

    /**
     * Follows the same steps as logSignIn, but uses SIGN_UP as the base Firebase event name and
     * "eventRegister" for the other sinks.
     */
    fun logRegister(flow: String, success: Boolean, firstAuth:Boolean) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                FirebaseAnalytics.Event.SIGN_UP + if (success) "" else "_failed",
                bundleOf(
                    FirebaseAnalytics.Param.METHOD to flow,
                    "success" to if (success) 1L else 0L,
                )
            )

            logEvent("eventRegister", mapOf("flow" to flow, "success" to "$success"), false)

            if (firstAuth) {
                logSimpleEvent("First auth ${if (!success) "failed" else "success"}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Could not log register $flow $success", t))
        }
    }

    /**
     * Logs a custom "download" event to Firebase with from as the method. Only format is passed on
     * to the tracker and first-party event.
     */
    fun logDownload(format: String, from: String) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "download",
                bundleOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE to format,
                    FirebaseAnalytics.Param.ITEM_ID to format,
                    FirebaseAnalytics.Param.METHOD to from,
                )
            )
            logEvent("eventDownload", mapOf("format" to format), false)
        } catch (t: Throwable) {
            error(Exception("Could not log download format $format", t))
        }
    }

    /**
     * In an enabled build, turns on Firebase collection and initializes the tracker. The app
     * instance id is requested only once privacy consent is given. In a disabled build, collection
     * is switched off on an existing or newly obtained instance.
     */
    fun init(ctx: Context) {
        if (!isDisabled()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
            firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)

            if (OneSignal.userProvidedPrivacyConsent()) {
                // The result reaches Qonversion through onInstanceIdComplete once the task
                // finishes.
                firebaseAnalytics!!.appInstanceId.addOnCompleteListener { onInstanceIdComplete(it) }
            }

            tracker?.initialize(ctx)
        } else {
            val instance = firebaseAnalytics ?: FirebaseAnalytics.getInstance(ctx)

            instance.setAnalyticsCollectionEnabled(false)
            // Cleared so that later log calls skip Firebase, even if an earlier init had set the
            // field.
            firebaseAnalytics = null
        }
    }

    /**
     * Receives the Firebase app instance id once it is known; a null result is skipped and a
     * failure in Qonversion is reported rather than thrown from the listener.
     */
    @JvmStatic
    fun onInstanceIdComplete(task: Task<*>) {
        (task.result as? String)?.let {
            try {
                Qonversion.shared.setUserProperty(QUserPropertyKey.FirebaseAppInstanceId, it)
            } catch (t: Throwable) {
                error(t)
            }
        }
    }

    /**
     * Returns the builder unchanged; nothing is added to the HTTP client.
     */
    fun configureClient(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder = clientBuilder

    fun configureInterceptors(interceptors: MutableList<Interceptor>) {
        // No interceptors are added here
    }

    /**
     * Goes only to Firebase; app opens produce no tracker, console or first-party event.
     */
    fun logAppOpen() {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            error(Exception("Could not log app open", t))
        }
    }

    /**
     * @param logFirebase whether to also log the event with its [data] to Firebase
     */
    fun logEvent(event: String, data: Map<String, String>, logFirebase : Boolean = true, logPendingEvents: Boolean = true) {
        // The name used for Firebase and the first-party backend is the toEventName form with
        // spaces turned into underscores. The tracker and the console log get the raw event
        // string.
        val nameFor1p = event.toEventName().replace(' ', '_')

        // In a disabled build nothing goes to Firebase or the tracker. The event is only kept,
        // with its logFirebase flag, so that a later flush can replay it.
        if (isDisabled()) {
            if (logPendingEvents)
                storePendingEvent(event, data, logFirebase)
        } else {
            try {
                if (logFirebase) {
                    firebaseAnalytics?.let { analytics ->
                        val bundle = Bundle()

                        // Every data entry becomes a String parameter of the Firebase bundle.
                        for ((key, value) in data)
                            bundle.putString(key, value)

                        analytics.logEvent(nameFor1p, bundle)
                    }
                }

                roll("logEvent: $event: $data")

                // The tracker only receives events once OneSignal.userProvidedPrivacyConsent() is true; earlier events
                // wait in pendingEvents and are flushed, in map order, before the current one so
                // they reach the tracker first.
                if (OneSignal.userProvidedPrivacyConsent()) {
                    // Replays are sent before the current event, so the tracker receives events in
                    // the order they were first logged.
                    if (logPendingEvents)
                        flushPendingEvents()

                    tracker?.logEvent(event, data)
                } else if (logPendingEvents){
                    storePendingEvent(event, data)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error(Exception("Could not log event $event $data", t))
            }
        }

        // Replays pass false here, so an event already sent to the first-party backend when it was
        // first logged is not sent again. This step runs even in a disabled build.
        if (logPendingEvents)
            logFirstPartyEvent(nameFor1p, data)
    }

    /**
     * Follows the same steps as logEvent for an event without data: a null Firebase bundle, a null
     * pending value and a first-party call without data.
     */
    fun logSimpleEvent(event: String, logFirebase : Boolean = true, logPendingEvents: Boolean = true) {
        val nameFor1p = event.toEventName().replace(' ', '_')

        if (isDisabled()) {
                if (logPendingEvents)
                    storePendingEvent(event, logFirebase = logFirebase)
        } else {
            try {
                if (logFirebase)
                    firebaseAnalytics?.logEvent(nameFor1p, null)

                roll("logEvent: $event")

                if (OneSignal.userProvidedPrivacyConsent()) {
                    if (logPendingEvents)
                        flushPendingEvents()

                    tracker?.logEvent(event)
                } else if (logPendingEvents){
                    storePendingEvent(event)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error(Exception("Could not log event $event", t))
            }
        }

        if (logPendingEvents)
            logFirstPartyEvent(nameFor1p)
    }

    /**
     * Replays each stored event with logPendingEvents false, so the replay neither stores the
     * event again (which would change the map during forEach) nor flushes recursively nor repeats
     * the first-party call. The map is emptied afterwards.
     */
    fun flushPendingEvents() =
        synchronized(this) {
            pendingEvents.forEach { (event, pair) ->
                pair.first?.let { data ->
                    logEvent(event, data, pair.second, false)
                } ?: run {
                    logSimpleEvent(event, pair.second, false)
                }
            }

            pendingEvents.clear()
        }

    fun logPurchase(
        success: Boolean,
        flow: String,
        product: String,
        price: Double,
        currency: String,
        reason: String = "unknown",
        method: String = flow,
        additionalData: Map<String, String>? = null
    ) {
        if (isDisabled())
            return

            try {
                // The name is "purchase_" plus method, with "_failed" on failure; for example,
                // method "card" with success false gives "purchase_card_failed".
                val nameFor1P = "purchase_" + method + if (success) "" else "_failed"

                if (method.contains("credits")) {
                    // Credit purchases take a separate path: reason is prefixed, for example
                    // "bonus_purchase_credits", and logEvent sends it to Firebase as well, with
                    // only product and flow.
                    logEvent("${reason}_$nameFor1P", mapOf("product" to product, "flow" to flow))
                } else {
                    val paramsFor1P = mapOf(
                            "flow" to flow,
                            "flavor" to "exampleFlavor",
                            "product" to product,
                            "reason" to reason,
                            "price" to price.toString(),
                            "currency" to currency
                    )

                    val item = bundleOf(
                            "flow" to flow,
                            "method" to method,
                            FirebaseAnalytics.Param.ITEM_CATEGORY to product.substringBeforeLast('.')
                    )

                    firebaseAnalytics?.let { analytics ->
                        val bundle = bundleOf(
                                FirebaseAnalytics.Param.METHOD to flow,
                                FirebaseAnalytics.Param.ITEMS to arrayOf(item),
                                FirebaseAnalytics.Param.VALUE to price,
                                FirebaseAnalytics.Param.CURRENCY to currency,
                                FirebaseAnalytics.Param.AFFILIATION to reason,

                                "flavor" to "exampleFlavor",
                                "product" to product
                        ).apply {
                            // Added last, so an additionalData key overrides a parameter of the
                            // same name set above.
                            additionalData?.let { putAll(it.toPersistableBundle()) }
                        }
                        analytics.logEvent(nameFor1P, bundle)
                    }

                    // The order is reversed here: the fixed parameters are put over
                    // additionalData, so on a key clash the first-party map keeps the fixed value.
                    val paramsFor1PMerged = additionalData?.toMutableMap()?.apply { putAll(paramsFor1P) } ?: paramsFor1P
                    logEvent(nameFor1P, paramsFor1PMerged, false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error(Exception("Could not log purchase $flow $reason $success", t))
            }
    }

    /**
     * flow becomes the promotion name and reason the promotion id; with the defaults, the other
     * sinks get the event "Show upgrade offer".
     */
    fun logOfferShown(flow: String = "upgrade", reason: String = "unknown") {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                FirebaseAnalytics.Event.VIEW_PROMOTION,
                bundleOf(
                    FirebaseAnalytics.Param.PROMOTION_NAME to flow,
                    FirebaseAnalytics.Param.PROMOTION_ID to reason
                )
            )
            logEvent("Show $flow offer", mapOf(
                   "reason" to reason,
            ), false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Could not log show offer $flow $reason", t))
        }
    }

    fun logCheckout(
        flow: String,
        product: String,
        price: Double,
        currency: String,
        reason: String = "unknown",
        method: String = flow,
        additionalData: Map<String, String>? = null
    ) {
        if (isDisabled())
            return

        try {
            // The base is BEGIN_CHECKOUT. Any method other than "g" is appended after an
            // underscore, for example "card" gives BEGIN_CHECKOUT + "_card". There is no failure
            // suffix here.
            val nameFor1P = FirebaseAnalytics.Event.BEGIN_CHECKOUT + if (method == "g") "" else "_$method"

            if (method.contains("credits")) {
                logEvent("${reason}_$nameFor1P", mapOf("product" to product, "flow" to flow))
            } else {
                val paramsFor1P = mapOf(
                        "flow" to flow,
                        "flavor" to "exampleFlavor",
                        "product" to product,
                        "reason" to reason,
                        "price" to price.toString(),
                        "currency" to currency
                )
                val paramsForFirebase = bundleOf(
                        FirebaseAnalytics.Param.ITEM_NAME to product,
                        FirebaseAnalytics.Param.ITEM_CATEGORY to product.substringBeforeLast('.')
                )

                // Unlike logPurchase, flow and method are top-level parameters here, and the
                // single item carries the product name as well as its category.
                firebaseAnalytics?.let { analytics ->
                    val bundle = bundleOf(
                            "flow" to flow,
                            "method" to method,
                            FirebaseAnalytics.Param.ITEMS to arrayOf(paramsForFirebase),
                            FirebaseAnalytics.Param.VALUE to price,
                            FirebaseAnalytics.Param.CURRENCY to currency,
                            FirebaseAnalytics.Param.AFFILIATION to reason,

                            "flavor" to "exampleFlavor",
                            "product" to product
                    ).apply {
                        additionalData?.let { putAll(it.toPersistableBundle()) }
                    }
                    analytics.logEvent(nameFor1P, bundle)
                }

                val paramsFor1PMerged = additionalData?.toMutableMap()?.apply { putAll(paramsFor1P) } ?: paramsFor1P

                logEvent(nameFor1P, paramsFor1PMerged, false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error(Exception("Could not log checkout $flow $reason", t))
        }
    }

    /**
     * Writes only a colored console line of the action type, element type and element id; no
     * analytics event is sent.
     */
    fun logAction(action: ElementAction) {
        logColoredLines(action.type.name, action.editorElement.type.name, action.editorElement.id)
    }

    /** A user action with its details, logged as an event. */
    fun logAction(action: String, data: Map<String, Any?>) = logEvent(action, data.mapValues { "${it.value}" })

    /**
     * Writes on appScope with backgroundContext, so callers never block on logging. When a color
     * is given, the text is wrapped in an HTML font tag for the console view.
     */
    fun roll(log: String, color: String? = null) {
        Dorderio.appScope.launch(backgroundContext) {
            val logger = consoleLogger
            logger?.logp(Level.INFO, "", "",
                if (color != null) "<font color='$color'>$log</font>" else log)
        }
    }

    /** Writes a line to the in-app console log, optionally in the given color. */
    @JvmStatic
    @JvmOverloads
    fun logToConsole(log: String, color: String? = null) = roll(log, color)

    /** Logs an API call (environment, endpoint and method) to the console log. */
    fun logApiCall(call: String, color: String? = null) = roll(call, color)

    /** Logs [event], with its [data] when there is any. */
    @JvmStatic
    @JvmOverloads
    fun track(event: String, data: Map<String, String>? = null) {
        // Only a null map selects the simple event; an empty map still goes through logEvent, with
        // no parameters.
        if (data == null)
            logSimpleEvent(event)
        else
            logEvent(event, data)
    }

    /** Logs [event] with data whose keys or values are not all strings, each written as text. */
    @JvmName("trackAny")
    fun track(event: String, data: Map<*, *>?) = track(event, data?.toStringMap())

    /** The same as [logEvent], for data whose keys or values are not all strings. */
    @JvmName("logEventAny")
    fun logEvent(event: String, data: Map<*, *>) = logEvent(event, data.toStringMap())

    /** An event without data, as in [logSimpleEvent]. */
    fun logEvent(event: String) = logSimpleEvent(event)

    /** The same as [logEvent], with the data given as pairs. */
    fun logEvent(event: String, vararg data: Pair<String, String>) = logEvent(event, mapOf(*data))

    /** The same as [logEvent], with the data given as a bundle; each value is written as text. */
    @Suppress("DEPRECATION")
    fun logEvent(event: String, data: Bundle) = logEvent(event, data.keySet().associateWith { "${data.get(it)}" })

    /**
     * Keys and values are turned into text with string templates, so null becomes "null". Keys
     * that print the same collapse into one entry, and the last one wins.
     */
    private fun Map<*, *>.toStringMap(): Map<String, String> = entries.associate { "${it.key}" to "${it.value}" }

    /** Logs that a screen was shown. */
    fun trackScreen(screen: String) = logSimpleEvent("Show $screen")

    /** A session continued after the app came back from the background. */
    fun sessionResumed() = logAppOpen()

    /** Reports an error that the app recovered from. */
    fun reportNonFatal(t: Throwable) = error(t)

    /** Sends the event to the app's own backend, which receives it in every build. */
    private fun logFirstPartyEvent(event: String, data: Map<String, String>? = null) =
        com.dorderio.app.utilities.sendEvent(event, data)

    /**
     * Each argument is wrapped in the color at its index and the results are joined with spaces.
     * For example, ("TAP", "Text", "42") gives a light blue, a salmon and a yellow part. With more
     * than nine arguments the color lookup throws, the empty catch swallows it, and no line is
     * written.
     */
    fun logColoredLines(vararg args: String) {
        try {
            // The n-th line gets the n-th color
            val colors = arrayOf(
                "#90CAF9",
                "salmon",
                "#FFC300",
                "#DAF7A6",
                "#FF5733",
                "#C6FF00",
                "#F9A825",
                "#546E7A",
                "#0288D1",
            )

            val logColor = args.mapIndexed { index, line ->
                "<font color='${colors[index]}'>$line</font>"
            }.joinToString(" ")

            roll(logColor)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {}
    }

    /**
     * Called from logEvent and logSimpleEvent; reusing an event name overwrites the earlier data
     * and flag.
     */
    fun storePendingEvent(event: String, data: Map<String, String>? = null, logFirebase : Boolean = false) =
        synchronized(this) {
            pendingEvents[event] = data to logFirebase
        }

    /**
     * The tracker always gets the converted id, including for null, before the OneSignal and
     * Qonversion steps.
     */
    fun setUserId(id: String?) {
        try {
            tracker?.setUserId(id.toTrackerUserId())

            // A null or empty id takes the else branch, as does a non-empty id while
            // OneSignal.userProvidedPrivacyConsent() is false.
            if (id.isNullOrEmpty().not() && OneSignal.userProvidedPrivacyConsent()) {
                OneSignal.setExternalUserId(id.toString(), null, null)
            } else {
                OneSignal.removeExternalUserId()
            }

            // Qonversion is skipped entirely when its key resource is empty. Otherwise a null or
            // empty id logs out, and any other id is identified and also stored as the custom user
            // id property.
            if (getStringRes(R.string.qonversion_key).isEmpty()) return

            if (id.isNullOrEmpty()) {
                Qonversion.shared.logout()
            } else {
                Qonversion.shared.identify(id.toString())
                Qonversion.shared.setUserProperty(QUserPropertyKey.CustomUserId, id.toString())
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            error(t)
        }
    }
}
