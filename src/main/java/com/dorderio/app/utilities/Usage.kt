/*
 * Top-level helpers for company accounts, feature flags, analytics events and company logo
 * display, exposed to Java through the UsageKt multifile facade. Most properties are computed
 * getters that re-read shared preferences, Firebase remote config or the pushed JSON in
 * Dorderio.pushData on every access, so results follow the current state. The constant flags below
 * feed accountId and isBizBuild. For logos, showCompanyLogo draws SVGs from a cached file on a
 * background dispatcher and falls back to reloadCompanyLogo, and hands every other logo to
 * loadLogo.
 */
@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.widget.ImageView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import com.dorderio.app.model.UserSubscription
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getPreferences as preferencesFor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.packageName
import com.dorderio.core.base.prefs
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.eventDispatcher
import com.dorderio.core.util.findLifecycleScope
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiThread
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.onesignal.OneSignal
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * These flags are constant false, so accountId evaluates to 1 and isBizBuild reduces to its string
 * check.
 */
val analyticsReady = false
val analyticsPaused = false
val analyticsEnabled = false
/**
 * Built only on first access to value; the scope is tied to no lifecycle, so its coroutines
 * outlive any screen.
 */
val companyLogoScope: Lazy<CoroutineScope> = lazy { CoroutineScope(Dispatchers.IO) }

// Runs the callback only when online and the fragment still has an active view
fun Fragment.onlyIfOnline(callback: suspend () -> Unit) {
    // Both checks run inside the launched coroutine, so they see the state when it starts, not
    // when onlyIfOnline was called.
    lifecycleScope.launchInScope {
        if (!activity.userNeedsToGoOnline() && hasActiveView)
            callback()
    }
}

/**
 * analyticsEnabled is false, so this is always 1; AppConfig.maxFileSize is used only when
 * analyticsEnabled is true.
 */
val accountId get() = 1L.takeIf { !analyticsEnabled }
    ?: AppConfig.maxFileSize

/**
 * Needs a biz build that is not a micro app, plus either a non-empty stored companies JSON or a
 * special account; an empty string with isSpecialAccount false gives false.
 */
val hasCompanyData: Boolean
    get() = isBizBuild && !isMicroApp() && (getPreferences().getString("prefsKeyCompaniesJsonString").run { length > 0 } || isSpecialAccount)

/**
 * Missing pushData gives false, but a missing company_customization object or enabled_android key
 * counts as enabled; only an explicit false disables it.
 */
val isCompanyCustomizationEnabled: Boolean
    get() = Dorderio.pushData?.let { it.optJSONObject("company_customization")?.optBoolean("enabled_android", true) != false } == true

val isMonthlyPlanEnabled: Boolean
    get() = Firebase.remoteConfig.getBoolean("use_monthly_plan")

val isAccountChanged: Boolean
    get() = AppConfig.authUrl != AppConfig.businessApiUrl

/**
 * Special accounts always get an empty list; a stored value that parses to null falls back to
 * parsing "[]", which is also empty.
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
        currentCompanyIdString().let { currentCompanyIdString ->
            currentCompanyIdString != appName &&
            currentCompanyIdString != accountId.toString() &&
            currentCompanyIdString != SupportContact.specialUserIds?.firstOrNull()
        }

/**
 * The id must match the "company_<id>" form used for the shortcut; cancellation is rethrown so
 * coroutine cancellation still propagates, and other errors are only logged.
 */
fun Context.removeCompanyShortcuts(companyId: Long) {
    try {
        ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("company_$companyId"))
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logThrowable(5, e)
    }
}

/**
 * Null when the stored JSON yields no list.
 */
val detachedSubscriptions: List<UserSubscription>?
    get() = getPreferences().getString("prefsKeyDetachedSubscriptions").fromJson<List<UserSubscription>>()

/**
 * A null flag counts as not opted in.
 */
val isCompanyOptedIn: Boolean
    get() = activeCompany.allowsCustomFormats == true

val isCompanyLinked: Boolean
    get() = currentCompany?.hasTrialExpiry == true

fun sendEvent(
    event: String,
    attributes: Map<String, Any>? = null,
    metrics: Map<String, Any>? = null,
    extraEndpointAttributes: MutableMap<String, Any>? = null,
) {
    // Launched in the process lifecycle scope, so the event survives the calling screen; the call
    // returns at once without waiting for delivery.
    ProcessLifecycleOwner.get().lifecycleScope.launch(eventDispatcher) {
        sendEventSuspending(event, attributes, metrics, extraEndpointAttributes)
    }
}

/**
 * Reads system resources, so it reflects the device setting rather than any app-level locale;
 * before Android N the single configuration locale is used, later the first of the list, then the
 * JVM default, then US.
 */
val deviceLocale: Locale
    get() = (
            Resources.getSystem()?.let { resources ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    resources.configuration?.locale
                else
                    resources.configuration?.locales?.get(0)
            }
    ) ?: Locale.getDefault() ?: Locale.US

val oneOffOrderIds: Set<String>
    get() = prefs.getStringSet("prefsKeyOneOffOrderIds")

/**
 * True only for packages ending in ".debug".
 */
val isDebugEnvironment: Boolean
    get() = packageName.endsWith(".debug")

// Push

val pushPlayerId: String? get() = OneSignal.getDeviceState()?.userId

/**
 * The literal always starts with "dorderio", so this equals !analyticsPaused, which is true.
 */
val isBizBuild: Boolean
    get() = "dorderioBizc".startsWith("dorderio") && !analyticsPaused

// SVG logos are drawn from a cached file, any other logo is loaded from its URL
fun ImageView.showCompanyLogo(
        andAppShortcut: Boolean,
        overrideViewHeight: Int?,
        defaultLogoResId: Int,
        overrideCompany: Company?
) {
    // An explicit company wins; with neither, nothing is drawn.
    val company = overrideCompany ?: currentCompany

    if (company != null) {
        // Example: at 2x density 48dp is 96px; with a 40px branding height the default view height
        // is min(60, 96) = 60.
        val shortcutSize = dpToPixelsInt(48)

        val viewHeight = overrideViewHeight ?: min(
            dimenToPixels(R.dimen.branding_height) * 3 / 2,
            shortcutSize
        )

        // A null logo URL leaves the view untouched.
        company.logoUrl?.let { logoUrl ->
            if (logoUrl.endsWith(".svg", true)) {
                // Clears any previous logo so a stale image does not show while the SVG loads.
                setImageDrawable(null)

                // Only the current company's logo resizes the view, using the last stored width
                // for this URL and defaulting to a square of viewHeight.
                if (overrideCompany == null) {
                    layoutParams.width = prefs().getInt("prefsKeyLastSvgWidthFor_${company.logoUrl}", viewHeight)
                    layoutParams.height = viewHeight
                    // Removes the height cap so the explicit layout height applies.
                    maxHeight = Integer.MAX_VALUE
                }

                scaleType = ImageView.ScaleType.FIT_CENTER
                SharpDrawable.prepareView(this)

                // A new lock and flag per call, shared with reloadCompanyLogo; reading the flag
                // under the lock skips the cached drawable once it is true.
                val lock = Mutex()
                // The cache file name is derived from the logo URL, so each URL has its own cache
                // file.
                val cache = File(cacheDir, logoUrl.cacheFileName())
                val reloaded = Ref.BooleanRef()
                val scope = findLifecycleScope()

                doAsync(scope = scope, context = backgroundDispatcher) {
                    // Without a cached file there is nothing to parse, so the logo is reloaded
                    // directly.
                    if (!cache.exists()) {
                        this@showCompanyLogo.reloadCompanyLogo(scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                        return@doAsync
                    }

                    try {
                        val drawable = Sharp.loadFile(cache).getSharpPicture().drawable

                        // The read happens after parsing, so a reload that finished meanwhile is
                        // not overwritten.
                        if (!lock.withLock { reloaded.element }) {
                            uiThread {
                                it.setImageDrawable(drawable)
                            }
                        }

                        // Refresh the logo once the last shortcut update for this company is old enough
                        if (System.currentTimeMillis() - prefs().getLong("prefsKeyLastShortcutUpdateFor_${company.id}") > AppConfig.oneDayMillis) {
                            uiThread {
                                it.reloadCompanyLogo(scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                            }
                        }
                    } catch (ex: Throwable) {
                        // Cancellation must propagate; any other failure, such as a corrupt cache
                        // file, is logged and followed by a fresh reload.
                        if (ex is CancellationException)
                            throw ex
                        else
                            logThrowable(6, ex)

                        uiThread {
                            it.reloadCompanyLogo(scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                        }
                    }
                }
            } else {
                // Non-SVG logos skip the cache and lock handling entirely.
                loadLogo(this, andAppShortcut, defaultLogoResId, company, viewHeight)
            }
        }
    }
}

/**
 * A custom brand shows as the default company unless the remote config asks for its real id.
 */
private val useRealCompanyId: Boolean
    get() = Dorderio.pushData?.optJSONObject("company_customization")?.optBoolean("use_real_company_id") == true

/**
 * A custom brand reports "1" unless useRealCompanyId is set.
 */
val activeCompanyIdString: String
    get() = (if (hasCustomBrand() && !useRealCompanyId) 1L else activeCompanyId).toString()

val hasBackgroundRemover: Boolean
    get() {
        val company = activeCompany
        // The company whose id equals accountId is treated as plan "pro" whatever its stored plan;
        // with accountId 1, company 1 uses "pro".
        val plan = if (company.id == accountId) "pro" else company.plan
        // All three must hold; for plan "basic", a background_remover object of {"basic": false},
        // or one without that key, gives false.
        return company.hasBackgroundRemover == true && plan != null &&
                (Dorderio.pushData?.optJSONObject("background_remover")?.optBoolean(plan) == true)
    }

/**
 * Either section access or a custom brand grants premium access.
 */
val hasPremiumAccess: Boolean
    get() = isGridsSection() || hasCustomBrand()
