package com.dorderio.app.utilities

import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.UserSubscription
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.packageName
import com.dorderio.core.util.eventDispatcher
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.logThrowable
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.onesignal.OneSignal
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@JvmField
val analyticsReady = false
@JvmField
val analyticsPaused = false
@JvmField
val analyticsEnabled = false
@JvmField
val companyLogoScope: Lazy<CoroutineScope> = lazy { CoroutineScope(Dispatchers.IO) }

// Runs the callback only when online and the fragment still has an active view
fun Fragment.onlyIfOnline(callback: suspend () -> Unit) {
    lifecycleScope.launchInScope {
        if (!activity.needsToGoOnline() && hasActiveView)
            callback()
    }
}

/**
 * analyticsEnabled is false, so this is always 1; AppConfig.LIMITED_FILE_SIZE is used only when
 * analyticsEnabled is true.
 */
val accountId get() = 1L.takeIf { !analyticsEnabled }
    ?: AppConfig.LIMITED_FILE_SIZE

val hasCompanyData: Boolean
    get() = isBizBuild && !hasCookies && (getPreferences().getString("prefsKeyCompaniesJsonString").run { length > 0 } || isSpecialAccount)

/**
 * Only an explicit false for "enabled_android" disables this. A missing "company_customization"
 * object counts as enabled, but with no push data the result is false.
 */
val isCompanyCustomizationEnabled: Boolean
    get() = Dorderio.pushData?.let { it.optJSONObject("company_customization")?.optBoolean("enabled_android", true) != false } == true

val isMonthlyPlanEnabled: Boolean
    get() = Firebase.remoteConfig.getBoolean("use_monthly_plan")

val isAccountChanged: Boolean
    get() = AppConfig.authUrl != AppConfig.businessApiUrl

/**
 * Special accounts always get an empty list, and stored JSON that parses to null also gives an
 * empty list.
 */
val memberOfWorkspaces: List<Long>
    get() = if (isSpecialAccount) emptyList() else
        prefs.getString("prefsKeyMemberOfWorkspaces", "[]")!!
            .fromJson<List<Long>?>()
            ?: "[]".fromJson<List<Long>>()!!

/**
 * True when the current company ID matches none of the app name, the account ID or the first
 * special user ID.
 */
val isSpecialAccount: Boolean
    get() =
        getCompanyIdString().let { currentCompanyIdString ->
            currentCompanyIdString != appName &&
            currentCompanyIdString != accountId.toString() &&
            currentCompanyIdString != SupportContact.specialUserIds?.firstOrNull()
        }

fun Context.removeCompanyShortcuts(companyId: Long) {
    try {
        ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("company_$companyId"))
    } catch (e: Throwable) {
        // Coroutine cancellation is rethrown so it still propagates; every other failure is only
        // logged.
        if (e is CancellationException) throw e
        logThrowable(5, e)
    }
}

val detachedSubscriptions: List<UserSubscription>?
    get() = getPreferences().getString("prefsKeyDetachedSubscriptions").fromJson<List<UserSubscription>>()

val isCompanyOptedIn: Boolean
    get() = activeCompany.allowsCustomFormats == true

val isCompanyLinked: Boolean
    get() = company2?.hasTrialExpiry == true

fun sendEvent(
    event: String,
    attributes: Map<String, Any>? = null,
    metrics: Map<String, Any>? = null,
    extraEndpointAttributes: MutableMap<String, Any>? = null,
) {
    // Launched in the process-wide scope, so sending outlives the calling screen and this returns
    // at once.
    ProcessLifecycleOwner.get().lifecycleScope.launch(eventDispatcher) {
        sendEventSuspending(event, attributes, metrics, extraEndpointAttributes)
    }
}

val deviceLocale: Locale
    get() = (
            Resources.getSystem()?.let { resources ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    // Before API 24 Configuration.locale is the only source; from 24 on the first
                    // entry of locales is the primary one.
                    resources.configuration?.locale
                else
                    resources.configuration?.locales?.get(0)
            }
    ) ?: Locale.getDefault() ?: Locale.US

val oneOffOrderIds: Set<String>
    get() = prefs.getStringSet("prefsKeyOneOffOrderIds")

val isDebugEnvironment: Boolean
    get() = packageName.endsWith(".debug")

// Push

val pushPlayerId: String? get() = OneSignal.getDeviceState()?.userId

/**
 * The string check always holds, so this depends only on analyticsPaused.
 */
val isBizBuild: Boolean
    get() = "dorderioBizc".startsWith("dorderio") && !analyticsPaused
