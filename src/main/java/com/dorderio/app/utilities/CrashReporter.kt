/*
 * Sends log lines, messages and exceptions to Firebase Crashlytics and Sentry, and keeps the
 * Sentry event ids of this process in a list. Crashlytics stays null until the coroutine started
 * by initialize creates it, so until then calls reach only Sentry. That coroutine also decides
 * whether Crashlytics collects. After a crash on the previous run, it shows a message and queues
 * the crash support screen. recordOnce and logOnce share one set of sent texts, so each text is
 * reported at most once per process.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ResourceMessageHelper
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.coroutineScopeOf
import com.dorderio.core.util.getIso639LanguageCode
import com.dorderio.core.util.info
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.warn
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import io.sentry.Sentry
import io.sentry.protocol.User
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CrashReporter {
    private var crashlytics: FirebaseCrashlytics? = null
    /**
     * Texts already reported by recordOnce or logOnce; a message sent through logOnce also blocks
     * a later throwable with the same message.
     */
    private val sentErrors: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** The ids of the events sent to Sentry in this process, newest last. */
    private val sentEventIds: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Returns the live synchronized list, not a copy, so a caller that iterates it must
     * synchronize on it.
     */
    fun crashLog(): MutableList<String> = sentEventIds

    fun initialize(ctx: Context, fromAppOnCreate: Boolean = false) {
        coroutineScopeOf(ctx).launch(backgroundDispatcher) {
            // Pro users always end up with collection disabled, because being pro makes collection
            // restricted. Without pro, a missing OneSignal privacy consent disables collection
            // only where gdprMayApply is true.
            val consentRequired = if (isCollectionRestricted()) {
                !(isProUser() || ctx.gdprMayApply())
            } else
                true

            if (crashlytics == null)
                crashlytics = FirebaseCrashlytics.getInstance()

            crashlytics!!.setCrashlyticsCollectionEnabled(consentRequired)

            if (consentRequired)
                crashlytics!!.checkForUnsentReports()

            // Only the call from app start checks the previous run for a crash.
            if (!fromAppOnCreate)
                return@launch

            if (!crashlytics!!.didCrashOnPreviousExecution())
                return@launch

            Analytics.logToConsole("App start after crash", "red")

            // The message is shown on the main dispatcher, while the rest of the work stays on the
            // background dispatcher.
            withContext(mainDispatcher) {
                ResourceMessageHelper.showMessage(R.string.something_went_terribly_wrong_please_open_the_app_and_help_us_help_you, ctx)
            }

            // Chain onto the existing activity callback so the crash support screen opens next
            Dorderio.activityCallback.let { previous ->
                Dorderio.activityCallback = {
                    previous?.invoke(it)
                    it.openSupport(Support.CRASH)
                }
            }
        }
    }

    fun isCollectionRestricted() = isProUser() || !OneSignal.userProvidedPrivacyConsent()

    fun log(priority: Int, tag: String, msg: String) {
        crashlytics?.let {
            // Priorities 2 to 7 are the android.util.Log levels VERBOSE to ASSERT. Any other
            // priority, such as 9, is written as "9/tag msg".
            val level = when (priority) {
                2 -> "V"
                3 -> "D"
                4 -> "I"
                5 -> "W"
                6 -> "E"
                7 -> "A"
                else -> priority.toString()
            }
            it.log("$level/$tag $msg")
        }
        // Sentry gets every message, even while Crashlytics is still null.
        crashLog().add(Sentry.captureMessage(msg).toString())
        Analytics.logToConsole(formatForLog("CrashReporter.log: $msg"))
    }

    fun logMessage(msg: String) {
        crashlytics?.log(msg)
        crashLog().add(Sentry.captureMessage(msg).toString())
    }

    fun recordThrowable(throwable: Throwable) {
        crashlytics?.recordException(throwable)
        crashLog().add(Sentry.captureException(throwable).toString())
    }

    fun recordOnce(throwable: Throwable) {
        // A throwable with no message is always recorded: the let yields null, and null != false
        // holds.
        if (throwable.message?.let { sentErrors.add(it) } != false) {
            recordThrowable(throwable)
        } else {
            warn("Error already sent during this session", throwable)
        }
    }

    fun logOnce(msg: String) {
        if (sentErrors.add(msg)) {
            logMessage(msg)
            warn(msg)
        } else {
            warn("Error already sent during this session: ${formatForLog(msg)}")
        }
    }

    fun setCustomKey(key: String, value: String) {
        crashlytics?.setCustomKey(key, value)
    }

    fun setUser(id: String?) {
        try {
            // For example, language "de" and country "AT" give "de_AT".
            val locale = "${appLanguageCode() ?: appLocale().getIso639LanguageCode()}_${userCountryCode() ?: appLocale().country}"
            // A null or empty id is sent to Crashlytics as "dummy". Sentry clears its user only
            // for null, so an empty id still sets a User.
            crashlytics?.setUserId(if (!id.isNullOrEmpty()) id else "dummy")
            crashlytics?.setCustomKey("locale", locale)

            Sentry.setUser(
                id?.let {
                    User().apply {
                        this.id = it
                        email = getDefault().getString("user_email", null)
                        username = getDefault().getString("username", null)
                    }
                }
            )

            info("Crashlytics set uid: $id, locale: $locale")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            recordThrowable(e)
        }
    }
}

/** A message as the console log shows it: on one line, and cut short when long. */
private fun formatForLog(msg: String): String =
    msg.replace('\n', ' ').let { if (it.length > 1000) it.take(1000) + "…" else it }
