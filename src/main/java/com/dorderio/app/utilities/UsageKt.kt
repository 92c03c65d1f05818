/*
 * Gathers account access checks, preference-backed settings, remote feature flags, analytics
 * delivery and company-logo display as top-level functions and properties. Most flags are worked
 * out again on every read, from SharedPreferences (prefs(), defaultPrefs(), getPreferences()) and
 * from the remote JSON in Dorderio.pushData, so they always show the latest stored state.
 * sendEventSuspending queues events in the shared Session.events array under Session.mutex and
 * posts them, with endpoint attributes, to the business/event endpoint. If the post fails, the
 * batch goes back into the queue. The logo helpers download a bitmap or SVG, draw it into an
 * ImageView on the main dispatcher, and can pass the image to addOrUpdateCompanyShortcut for a
 * launcher shortcut.
 */
@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.appResources
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.editor
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getBooleanPref
import com.dorderio.core.base.getChromeVersion
import com.dorderio.core.base.getDebugPackageName
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getNetworkOperatorOrUnknown
import com.dorderio.core.base.getPreferences as preferencesFor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.gson
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putLong2
import com.dorderio.core.base.putString
import com.dorderio.core.base.putString2
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putStringSet2
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.base.remove2
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.alert
import com.dorderio.core.util.backgroundContext
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.checkNetworkAvailable
import com.dorderio.core.util.contains
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.encrypt
import com.dorderio.core.util.error
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.md5Hex
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.postOnGlide
import com.dorderio.core.util.report
import com.dorderio.core.util.runOn
import com.dorderio.core.util.runOnWeakContext
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.warn
import com.dorderio.core.util.withDispatcher
import com.dorderio.core.util.withPlaceholder
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.pay.Pay
import com.google.android.gms.pay.PayClient
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.pixplicity.sharp.Sharp
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

val debugMode = false

var lastThrowable: Throwable? = null

/**
 * Built on first access; every caller shares this one Mutex instance.
 */
val cacheLock = lazy { Mutex() }

/**
 * A null current company gives false. Otherwise all of these must hold: no account manager, the
 * user is an admin, and one of three things. The company has no public parent; or the member count
 * is above AppConfig.smallLimit + 1; or the remote pricing flag allows plan changes on the web.
 * The member count is cachedLimit minus one, or else the cached member list size, or else 0. For
 * example, with smallLimit 3 the count must be at least 5.
 */
val canChangePlanOnWeb: Boolean
    get() = currentCompany()?.let { company ->
        company.hasAccountManager != true && isAdmin() && (!company.hasPublicParent() || (Cache.cachedLimit?.minus(1) ?: Cache.companyMembers[company.id]?.size ?: 0) > AppConfig.smallLimit + 1 || (Dorderio.pushData?.optJSONObject("pricing")?.optBoolean("web_supports_changing_plan") == true))
    } == true

/**
 * A company whose metadata has no "feature_enabled" value counts as disabled, because the nullable
 * result is compared with true.
 */
val isCompanyFeatureEnabled: Boolean
    get() = getActiveCompany().featureEnabled == true

val isLogoAppAvailable: Boolean get() =
    !AppConfig.testing && isCompanyMode && CookiesKt.microApp == MicroApp.LOGO

val hasAnyPlanAccess: Boolean get() = isSpecialAccount || isIntroActive()

/**
 * A null context counts as needing to go online, so the result is true. When the device is
 * offline, the connection message is shown before returning, and the result is true. It is false
 * only when the network check succeeds.
 */
suspend fun Context?.userNeedsToGoOnline(): Boolean {
    // The `return true` inside the elvis leaves the whole function before any network check when
    // there is no context.
    return with (this?.applicationContext ?: return true) {
        val isOnline = checkNetworkAvailable()

        if (isOnline)
            log("Online check: ONLINE")
        else {
            log("Online check: OFFLINE")
            // The message is a UI call, so it switches to the main dispatcher, while the network
            // check itself runs on the caller's dispatcher.
            withContext(mainDispatcher) { this@with.showMessageRes(R.string.please_check_your_connection) }
        }

        !isOnline
    }
}

val canCreateTemplate: Boolean
    get() = CreateFlow.CREATE_TEMPLATE.condition()

/**
 * The stored value is the time of the first parser 503 since the last success. If the key is
 * missing, the default is the current time, so the elapsed time is 0 and the result is false.
 * Example: a value stored 31 minutes ago gives 31 >= 30, which is true.
 */
val isParserRetryDue: Boolean
    get() = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - defaultPrefs().getLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())) >= 30

/**
 * True for "fluer", for the string form of AppConfig.smallLimit, and, when analytics is enabled
 * outside the fluer/bizc build, for "dorderio" and "1".
 */
fun String.usePredefinedCollections() = this == "fluer" || this == AppConfig.smallLimit.toString() || (
        analyticsEnabled && !isFluerOrBizc && (this == "dorderio" || this == "1")
        )

/**
 * The editor flag must be on. For special accounts, the check also fails when the current
 * company's domain (empty if there is none) is listed in the remote qr_code_disabled_domains
 * array.
 */
val isQrCodeEnabled: Boolean
    get() = isEditorFeatureEnabled("qr_code") && !(isSpecialAccount && (Dorderio.pushData?.optJSONObject("editor")?.optJSONArray("qr_code_disabled_domains")?.contains(currentCompany()?.domain.orEmpty()) == true))

/**
 * Without a lifecycle scope (a null context, or none available), the callback runs at once with
 * true. Otherwise it runs later, from a coroutine, with the result of the suspending check.
 */
fun Context?.userNeedsToGoOnline(callback: (Boolean) -> Unit) {
    val scope = this?.lifecycleScopeOrNull
    if (scope != null) {
        scope.launchSafely {
            callback(this@userNeedsToGoOnline.userNeedsToGoOnline())
        }
        return
    }
    callback(true)
}

/**
 * Runs in the fragment's own lifecycle scope. A detached fragment passes a null activity, which
 * the suspending check treats as offline (true).
 */
fun Fragment.userNeedsToGoOnline(callback: (Boolean) -> Unit) {
    lifecycleScope.launchSafely {
        callback(activity.userNeedsToGoOnline())
    }
}

val isPremiumUser: Boolean get() = isPremium()

/**
 * `&&` binds tighter than `||`, so a subscription alone is enough. Without one, the user must be a
 * company member and the active company must grant access.
 */
val hasSubscriptionAccess: Boolean
    get() = isSubscribed || isCompanyMember() && getActiveCompany().accessGranted == true

/**
 * freeTag gives either "free" or "fluer_free", so the remote digital_card object can enable the
 * feature per variant.
 */
val isDigitalCardEnabled: Boolean get() =
    !analyticsPaused && Dorderio.pushData?.optJSONObject("digital_card")?.optBoolean(freeTag) == true

/**
 * The trial only counts when the user is not restricted; the same holds for subscription access.
 */
val canUsePaidFeatures: Boolean
    get() = (hasSubscriptionAccess || isTrialActive()) && !isRestricted

val isPdfUnlocked: Boolean
    get() = isPdfAllowed && defaultPrefs().getBooleanPref("prefsKeyPdfUnlocked")

/**
 * The OS release comes from the device. The product name and app version part are fixed strings.
 */
val userAgent: String
    get() = "DorderioApp/1.0 (Android;${Build.VERSION.RELEASE}) ${productName.capitalizedIndependent}/6.1.5"

val isSchedulerEnabled: Boolean
    get() = Dorderio.pushData?.optJSONObject("scheduler")?.optBoolean(freeTag) == true

/**
 * Returns 0 for special accounts. With fallback set, it returns the separate fallback count with
 * no purchase check. Otherwise it returns the stored count, or 0 when any weekly plan or product
 * was bought.
 */
fun weeklyFreeTrialCount(fallback: Boolean): Int {
    if (isSpecialAccount)
        return 0

    if (fallback)
        return defaultPrefs().getInt("weeklyFreeTrialFallback", 0)

    val count = defaultPrefs().getInt("weeklyFreeTrial", 0)
    // The purchase lookup is skipped when the count is already 0, since the result would be 0
    // anyway.
    if (count > 0) {
        val purchased = purchasedProducts
        // No free trial once any weekly product has been purchased
        if (listOf(AppConfig.weeklyPlanId, AppConfig.weeklyProductId).any { it in purchased })
            return 0
    }

    return count
}

/**
 * Special accounts depend only on the admin flag. Other accounts need to be unrestricted and
 * either have no intro active or be premium.
 */
val canUseFeatures: Boolean
    get() = if (isSpecialAccount) isAdmin() else !isRestricted && (!isIntroActive() || isPremium())

/**
 * checkIsWalletAvailable resets this at the start of each check and sets it to the failure it
 * rethrows.
 */
var error: Throwable? = null

/**
 * Tests a fixed string literal, so the value is settled when the file is built and never changes
 * at runtime.
 */
val isFluer: Boolean = "dorderioBizc".startsWith("fluer")

fun isPoweredUp(): Boolean =
    prefs().getBoolean("prefsKeyPoweredUp")

/**
 * The source of the value depends on the not_logged_in flag. When the flag is set, it tries the
 * cached details' "country_code", then the pending country code in the account preferences, then
 * "country_id" in the default preferences. When the flag is clear, only the pre-sign-in country
 * code is read.
 */
fun getCountryCode(): String? =
    if (isNotLoggedIn())
        Cache.getDetails()?.get("country_code")?.firstOrNull() ?:
            getPreferences().getString("prefsKeyPendingCountryCode", null) ?:
                prefs().getString("country_id", null)
    else
        prefs().getString("prefsKeyPreSignInCountryCode", null)

/**
 * Only apps for which isAppAvailable() is true can be accessible. Special accounts need to be
 * unlinked from a company. For others, precedence gives (any pro/premium unlock and no
 * account-hold orders) OR an enabled scheduler.
 */
fun isProAccessible(): Boolean {
    if (isAppAvailable()) {
        return if (isSpecialAccount)
            !isCompanyLinked
        else
            (isPremium() || isProUnlocked() || prefs().getBoolean("prefsKeyProUnlockedForApp_SOMP"))
                && !hasAccountHoldOrders() || isSchedulerEnabled
    }

    return false
}

/**
 * Never unlocked in the fluer or video builds. The pushData export flag decides, with the
 * remote-config value used only as the default when the key is missing. Once either sign-up unlock
 * page is recorded as seen, the unlock is over.
 */
fun isSignUpUnlocked(): Boolean {
    if (!isFluer && !isBizVideoApp) {
        if (Dorderio.pushData?.optJSONObject("export")
                ?.optBoolean("sign_up_unlock", Firebase.remoteConfig.getBoolean("sign_up_unlock")) == true
        ) {
            // seenPages is read from preferences on each access, so it is taken once here for both
            // membership tests.
            val seenPages = seenPages

            return "sign_up_unlock" !in seenPages && "sign_up_unlocked_export" !in seenPages
        }
    }

    return false
}

/**
 * Pro Plus alone is enough; otherwise the separate premium preference flag decides.
 */
fun isPremium(): Boolean = isProPlus() ||
        prefs().getBoolean("prefsKeyIsPremium295")

/**
 * Mirrors getCountryCode: cached "language_code", then the pending value, then the default
 * "language_code" while not logged in, and the pre-sign-in value otherwise.
 */
fun getLanguageCode(): String? =
    if (isNotLoggedIn())
        Cache.getDetails()?.get("language_code")?.firstOrNull() ?:
            getPreferences().getString("prefsKeyPendingLanguageCode", null) ?:
                prefs().getString("language_code", null)
    else
        prefs().getString("prefsKeyPreSignInLanguageCode", null)

fun isNotLoggedIn() = prefs().getBoolean("not_logged_in")

/**
 * When pushData or its export object is missing, the result is false even if remote config says
 * true, because the remote value is only the default of optBoolean. It is also false once either
 * sharing unlock page has been seen.
 */
fun isShareUnlocked(): Boolean = Dorderio.pushData?.optJSONObject("export")
    ?.optBoolean("share_unlock", Firebase.remoteConfig.getBoolean("share_unlock"))
    ?.let { it && seenPages.let { "sharing_unlock" !in it && "sharing_unlocked" !in it } }
    ?: false

/**
 * Enabled by default: a missing print object or key gives true. Only the video build, or an
 * explicit false, turns printing off.
 */
fun isPrintEnabled() = !isBizVideoApp && (Dorderio.pushData?.optJSONObject("print")
    ?.optBoolean("enabled_android", true) ?: true)

/**
 * Null when no language code is found. A missing country code becomes an empty country, giving a
 * language-only Locale.
 */
val preferredLocale: Locale?
    get() = getLanguageCode()?.let { Locale(it, getCountryCode().orEmpty()) }

/**
 * Special accounts always count as paid. In the fluer build only the intro state matters.
 * Elsewhere any premium, PDF, video or pro unlock counts, unless there are account-hold orders.
 */
fun isPaidUser(): Boolean {
    if (isSpecialAccount)
        return true

    return if (isFluer)
        isIntroActive()
    else
        ((isPremium() || isPdfUnlocked || isVideoUnlocked || isProUnlocked()) && !hasAccountHoldOrders())
}

fun isCautious() = prefs().getBoolean("cautious")

fun isProUnlocked() = prefs().getBoolean("prefsKeyProUnlocked")

/**
 * The getPreferences() that should always be associated with this account.
 */
fun getPreferences(): SharedPreferences = preferencesFor(getPreferencesName())

/**
 * False when there is no active intro, or while the trial flag is set. Otherwise any of these
 * makes it true: offline mode; a changed account with no workspaces or some detached
 * subscriptions; a single stored expiration in the future; or any product expiration in the stored
 * JSON map still in the future.
 */
fun hasActiveSubscription() = if (!isIntroActive() || prefs().getBoolean("is_on_trial"))
    false
else {
    isOfflineMode ||
        (
            isAccountChanged && (
                memberOfWorkspaces.isEmpty() ||
                    detachedSubscriptions.let { it != null && it.isNotEmpty() }
                )
        ) || (getPreferences().getLong("prefsKeySubscriptionExpiration") > System.currentTimeMillis()) || (getPreferences().getString("prefsKeySubscriptionsExpirationJson").takeIfNotEmpty()?.let {
            // The map is keyed by product id, and each value is a date string in
            // DateSerialization.dateFormat.
            try {
                val expirationMap = JSONObject(it)
                // Any product whose expiration date is still in the future
                expirationMap.keys().asSequence().any { productId ->
                    val expiration = DateSerialization.dateFormat.parse(expirationMap.getString(productId))?.time ?: 0L
                    expiration > System.currentTimeMillis()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e); false
            }
        } == true)
}

/**
 * The user's own account id always gives null. For other ids it tries the in-memory companiesById
 * cache, then a JSON copy stored per id in preferences, then the cached companies list. With
 * ignoreCache, only the stored copy is used. The stored JSON becomes a Company only if it has
 * "white_label_configuration"; otherwise that step gives null.
 */
fun getCompany(id: Long, ignoreCache: Boolean = false): Company? =
    if (id != accountId) {
        (if (!ignoreCache) Cache.companiesById?.get(id) else null) ?: (prefs().getString("prefsKeyCompanyByIdFor_$id", null)?.let { JSONObject(it) }?.let { o ->
            if (o.has("white_label_configuration")) Company(o, true) else null
        } ?: if (ignoreCache) null else Cache.companies?.find { it.id == id })
    } else {
        null
    }

fun isProPlus() = prefs().getBoolean("prefsKeyProPlus")

/**
 * Company ids "dorderio" and "1" count as no custom brand.
 */
fun hasCustomBrand() = !isSpecialAccount && currentCompanyIdString() !in setOf("dorderio", "1")

/**
 * Any plan access is enough; otherwise the stored credit-plan flag decides.
 */
fun hasCreditPlan() = hasAnyPlanAccess || prefs().getBoolean("prefsKeyCreditPlan")

/**
 * Precedence groups the four alternatives inside the parentheses. Whichever is true, at least one
 * App must also be enabled.
 */
fun isAppAvailable() = (isSpecialAccount ||
    isBizBuild && (!isMicroApp() || microApp == MicroApp.SOMP) ||
    isBackgroundRemoverEnabledInBiz ||
    isFluer && !isFluerOrBizc) && hasEnabledApp()

/**
 * Needs an active intro and no trial. If no expiry was ever stored, there is no time limit; when
 * one is stored, it must be in the future.
 */
fun isSubscriptionActive() = isIntroActive() && !prefs().getBoolean("is_on_trial") &&
    (!hasSubscriptionExpiry() || getPreferences().getLong("prefsKeySubscriptionExpiration") > System.currentTimeMillis())

val variantPrefix get() = if (isFluer) "fluer_" else ""

/**
 * True when at least one App enum value reports itself enabled; short-circuits at the first.
 */
fun hasEnabledApp(): Boolean = App.values().any { it.isEnabled() }

fun isAdmin() = getPreferences().getBoolean("is_admin", false)

/**
 * Needs Android 12L (API 32) or newer as well as the tablet resource flag, so older tablets report
 * false.
 */
val isTablet get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && appResources().getBoolean(R.bool.is_tablet)

val freeTag get() = "${variantPrefix}free"

fun isShutterstockEnabled() = prefs().getBoolean("prefsKeyShutterstockEnabled", true) && getActiveCompany().hasShutterstock == true

/**
 * Always true in the fluer build. Special accounts need to be unlinked; others need an active
 * intro.
 */
fun isBetaEnabled() = isFluer || if (isSpecialAccount) !isCompanyLinked else isIntroActive()

val isBizVideoApp get() = "dorderioBizc".startsWith("video")

/**
 * 1,000 is used both when the key is missing and when pushData or the pricing object is absent.
 */
val creditsPerBillingPeriod: Int
    get() = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("fluer")
        ?.optInt("credits_per_billing_period", 1_000) ?: 1_000

/**
 * Any one of five build-and-unlock pairs gives access. Each pair ties a build check to the unlock
 * that build sells.
 */
fun hasPlanAccess() = hasPaidPlan() && (isPdfUnlocked || isPremium()) ||
    isBizVideoApp && (isVideoUnlocked || isPremium()) ||
    isBizBuild && isPremium() ||
    isMicroApp() && isProUnlocked() ||
    (isBackgroundRemoverEnabledInBiz || isFluer) && isProPlus()

/**
 * Each MicroApp has its own key, for example "prefsKeyProUnlockedForApp_SOMP". The check stops at
 * the first unlocked app.
 */
fun isProUnlockedForAnyApp() = MicroApp.values().any {
    @Suppress("LocalVariableName") val prefsKeyProUnlockedForApp_A = "prefsKeyProUnlockedForApp_${it.name}"

    prefs().getBoolean(prefsKeyProUnlockedForApp_A)
}

val isWattApp get() = currentMicroApp() == MicroApp.WATT

/**
 * Defaults to 100 credits both when the key is missing and when the pricing objects are absent.
 */
val creditsPerReferral: Int
    get() = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("fluer")
        ?.optInt("credits_per_referral", 100) ?: 100

fun isNotBlocked(): Boolean = !isFreeAccount()

/**
 * Automation must be available. Precedence then lets any of three conditions pass: a non-biz,
 * non-fluer build; a non-micro-app build outside fluer/bizc; or the remote Android automation flag
 * for this app.
 */
val needsUpgrade
    get() =
        isAutomationAvailable() && (!isBizBuild && !isFluer || !isMicroApp() && !isFluerOrBizc || isAutomationEnabledForAndroid)

/**
 * False when there is no current company; otherwise true for a business, team or enterprise plan.
 */
fun hasBusinessFeatures(): Boolean = getCurrentCompany()?.let {
    it.isBusiness() || it.isTeam || it.isEnterprise
} == true

/**
 * Non-empty only in a biz build that is not a micro app, and only when the cached flavors include
 * "watt".
 */
val partnerName: String get() = if (isBizBuild && !isMicroApp()) {
    if (Cache.getFlavors().contains("watt"))
        "wattpad"
    else
        ""
} else {
    ""
}

val isAdvancedPlan
    get() = isBizVideoApp ||
            isBizBuild && (!isMicroApp() || microApp == MicroApp.SOMP) ||
            isFluer && !isFluerOrBizc

/**
 * Users with no company, no business role and no business request get only the personal quota.
 * Otherwise the remote role list is parsed, and the company quota is returned on its own or added
 * to the personal quota.
 */
fun getShutterstockQuota(business: Boolean): Int {
    val company = getCurrentCompany()

    return if (!business && company == null && !hasBusinessRole()) {
        ProjectActionHandlerV.personalQuota()
    } else {
        // The JSON array is turned back into a string so Gson can read it as a Set<String>. A
        // missing array leaves roles null.
        val roles = Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONArray("role_based")?.toString()?.let {
            val type = object : TypeToken<Set<String>>() {}.type

            try {
                defaultGson().fromJson<Set<String>>(it, type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // For a duplicate-key parse error, the text is parsed again as an untyped value,
                // written back to JSON and parsed as a Set. Any other error, or a failed retry, is
                // reported and gives null roles.
                if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                    try {
                        defaultGson().fromJson(it, object : TypeToken<Any>() {})?.let { parsed ->
                            gson.fromJson<Set<String>>(parsed.toJson(), type)
                        }
                    } catch (e2: CancellationException) {
                        throw e2
                    } catch (e2: Throwable) {
                        Exception("$type cannot be deserialized from $it", e2).report(); null
                    }
                } else {
                    Exception("$type cannot be deserialized from $it", e).report(); null
                }
            }
        }

        // A role-based company whose roles grant none of the listed ones gets only the company
        // quota. Null roles make `any` give null, so they also count as "no match".
        if (!business && company?.roleBasedShutterstock == true && roles?.any { company.hasAccess(it) } != true) {
            ProjectActionHandlerV.companyQuota()  // No role based sufficiencies, and your company is role based
        } else
            ProjectActionHandlerV.companyQuota() + ProjectActionHandlerV.personalQuota()
    }
}

/**
 * Read from the default preferences file, not the per-account one, so it is the same whichever
 * account file is active.
 */
val jwtToken: String? get() = defaultPrefs().getString("prefsKeyJwtToken", null)

fun jwtToken(): String? = jwtToken

/** The token requests authorize with (sent as Bearer to the API); null before sign-in. */
val token: String? get() = jwtToken

val userId get() = defaultPrefs().getString("user_id")

fun userId() = userId

val userToken get() = defaultPrefs().getString("user_token")

/** The signed-in user's numeric id, which the workspaces' memberships name their user by. */
val userIdInCompany: Long get() = personalUserId()

/**
 * False for premium users even when the video unlock flag is stored.
 */
val isVideoUnlocked get() = !isPremium() && defaultPrefs().getBoolean("prefsKeyVideoUnlocked")

val hasFullAccess get() = hasAnyPlanAccess || isAutomationEnabled()

val userHash get() = defaultPrefs().getString("user_hash")

/**
 * The remote wording value "short" or "upload" picks a fixed string. Any other value, including
 * empty, depends on whether PDF editing is unlocked.
 */
val editPdfStringRes: Int get() = when (Firebase.remoteConfig.getString("edit_pdf_wording")) {
    "short" -> R.string.edit
    "upload" -> R.string.upload_to_edit_everything
    else -> if (isPdfUnlocked) R.string.edit_everything else R.string.import_and_edit
}

/**
 * Null and true both choose the business text, unless the account is special. Only an explicit
 * false gives the regular text.
 */
fun upsellStringRes(businessUpsell: Boolean? = null): Int {
    return if (businessUpsell != false && !isSpecialAccount)
        SupportContact.businessUpsellText()
    else
        SupportContact.regularUpsellText()
}

/**
 * -1 means "not applicable"; it is returned outside the analytics-enabled, not-logged-in case and
 * when no value is stored.
 */
val lifetimeCredit: Int get() =
    if (analyticsEnabled && isNotLoggedIn()) defaultPrefs().getInt("prefsKeyLifetimeCredit", -1) else -1

/**
 * Returns 0 for special accounts. The fallback count is returned with no check. A positive regular
 * count becomes 0 when any purchased product is in the exclusion list read from remote config.
 * That list defaults to the single Constants.freeTrialExclusionDefault.
 */
fun monthlyFreeTrial(fallback: Boolean = false): Int {
    if (isSpecialAccount) return 0
    if (fallback) return defaultPrefs().getInt("monthlyFreeTrialFallback", 0)
    val trial = defaultPrefs().getInt("monthlyFreeTrial", 0)
    if (trial > 0) {
        val products = purchasedProducts
        val excluded: Iterable<String> =
            settingOrDefault(Constants.freeTrialExclusionsKey, listOf(Constants.freeTrialExclusionDefault))
        // Owning any of the excluded products rules out the free trial
        if (excluded.any { products.contains(it) }) return 0
    }
    return trial
}

val isBackgroundRemoverEnabledInBiz: Boolean get() = "studioBizc".startsWith("backgroundRemover")

/**
 * The elvis binds tighter than `||`, so a missing pushData or background_remover object only turns
 * the remote half into false.
 */
val isBackgroundRemoverAvailable: Boolean
    get() = isBackgroundRemoverEnabledInBiz ||
            Dorderio.pushData?.optJSONObject("background_remover")?.optBoolean(freeTag) ?: false

/**
 * Plan access counts only when no company is linked; the background-remover flags work either way.
 */
val canRemoveBackground: Boolean get() =
    (hasAnyPlanAccess && !isCompanyLinked) || isBackgroundRemoverAvailable

/**
 * Falls back from the stored language and country to the JVM default, then to deviceLocale.
 */
val locale: Locale get() = preferredLocale ?: Locale.getDefault() ?: deviceLocale

val isCardLoginOnboarding: Boolean
        get() =
            analyticsPaused && defaultPrefs().getString("prefsKeyCardLoginFlow") == "ONBOARDING"

val isLogoDevPreloadAutoSelected
    get() =
        Dorderio.pushData?.optJSONObject("digital_card")?.optBoolean("logo_dev_preload_auto_selected") ?: false

/**
 * optInt gives 0 when the key is missing. The result is null only when pushData or the
 * digital_card object is missing.
 */
val logoDevLimit: Int?
    get() =
        Dorderio.pushData?.optJSONObject("digital_card")?.optInt("logo_dev_limit")

val isLogoDevEnabled
    get() =
        Dorderio.pushData?.optJSONObject("digital_card")?.optBoolean("logo_dev_enabled") ?: false

// endregion

// region UI

val appName: String get() =
    if (analyticsEnabled) "fluer" else "studio"

/**
 * Business mode is read straight from analyticsPaused.
 */
val isBusiness: Boolean get() {
    return analyticsPaused
}

/**
 * A new Company is built on every read, named after appName with the account id. Its plan is the
 * last remote model the stored roles give access to. The AI and marketplace flags are off only
 * when this app is listed in the matching disabled array.
 */
val company: Company get() =
    Company(accountId, appName.capitalized(), appName).apply {
        val set = defaultPrefs().getStringSet("prefsKeyRoles")
        val shutterstock = Dorderio.pushData?.optJSONObject("shutterstock")
        val models = shutterstock?.optJSONObject("models")

        // Reads the "pro" model list. A duplicate-key error is retried through an untyped parse
        // and re-serialisation. Any failure is passed to error(...) and becomes an empty set.
        val proModels: Collection<String> = models?.optJSONArray("pro")?.toString()?.let { json ->
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String>? = try {
                getGson().fromJson<List<String>>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", t)
                    try {
                        getGson().fromJson(json, object : TypeToken<Any>() {})?.let {
                            gson.fromJson<List<String>>(it.toJsonString(), type)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (retryError: Throwable) {
                        error(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    }
                } else {
                    error(Exception("$type cannot be deserialized from $json", t))
                    null
                }
            }
            parsed
        } ?: emptySet()

        // The same parse and retry as for the pro list, applied to the "company" model list.
        val companyModels: Collection<String> = models?.optJSONArray("company")?.toString()?.let { json ->
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String>? = try {
                getGson().fromJson<List<String>>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", t)
                    try {
                        getGson().fromJson(json, object : TypeToken<Any>() {})?.let {
                            gson.fromJson<List<String>>(it.toJsonString(), type)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (retryError: Throwable) {
                        error(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    }
                } else {
                    error(Exception("$type cannot be deserialized from $json", t))
                    null
                }
            }
            parsed
        } ?: emptySet()

        // Pro models come first, so findLast prefers company models. Example: ["pro_a", "co_b"]
        // both accessible gives "co_b".
        val list = proModels + companyModels

        plan = list.findLast { hasModelAccess(it, set) }

        // Missing config leaves the feature on (true); it is off only when cookieAppName appears
        // in disabled_android_apps.
        hasAiFeatures = Dorderio.pushData?.optJSONObject("ai")?.optJSONArray("disabled_android_apps")?.let {
            !it.containsValue(cookieAppName)
        } ?: true

        hasMarketplace = shutterstock?.optJSONArray("disabled_android_apps")?.let {
            !it.containsValue(cookieAppName)
        } ?: true
    }

//endregion

//region Services

fun Context?.onlyIfOnline(callback: suspend () -> Unit) {
    // Does nothing for a null context or when no lifecycle scope is found. Otherwise it runs the
    // callback in that scope, but only after the online check passes.
    val context = this ?: return
    context.getLifecycleScope()?.launchInScope {
        if (!context.userNeedsToGoOnline())
            callback()
    }
}

//endregion

suspend fun sendEventSuspending(
    event: String,
    attributes: Map<String, Any>? = null,
    metrics: Map<String, Any>? = null,
    extraEndpointAttributes: Map<String, Any>? = null,
    sessionId: String = "",
    startTime: Long = 0L,
    endTime: Long = 0L
): Unit = runOn(backgroundDispatcher()) {
    // Skipped events never join the queue. A skipped call still flushes the queue when events are
    // waiting and sending is allowed.
    val isIgnored = event.shouldSkipAnalyticsEvent()
    // Sending is allowed while not_logged_in is set or when the remote analytics flag opens it.
    val hasAnalyticsPermission =
        isNotLoggedIn() || Dorderio.pushData?.optJSONObject("analytics")?.optBoolean("pinpoint_open") == true

    if (isIgnored) {
        info("Analytics event not created (skipped): $event")

        // A skipped event returns here unless there are queued events and sending is allowed; in
        // that case it goes on only to flush the queue.
        if (Session.events.length() == 0 || !hasAnalyticsPermission)
            return@runOn
    }

    // Read before any token refresh so the retry below can tell whether the push token changed in
    // the meantime.
    val pushToken = getPushToken()

    val firebaseToken = getFirebaseToken()

    // Session events that are not allowed to be sent are dropped here, before they reach the
    // queue.
    if (!hasAnalyticsPermission && event.contains("_session.")) {
        info("Analytics event not created (not signed in): $event")
        return@runOn
    }

    // With no stored messaging token, it fetches one, stores it (or clears it on failure), and
    // returns. The event is sent again by a recursive call only if a token arrived and the push
    // token did not change. Otherwise this event is dropped.
    if (firebaseToken == null) {
        if (
            suspendCancellableCoroutine<Boolean> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = if(task.isSuccessful) task.result else null
                    setFirebaseToken(token)

                    if(token != null) {
                        info("Push token refreshed")
                        Analytics.logEvent("notifications_token_refreshed", emptyMap())
                    }

                    // resume is given a null cancellation handler, so a cancelled caller just
                    // ignores the late result.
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

    // Everything that reads or replaces Session.events or Session.attributes runs under
    // Session.mutex, so concurrent sends cannot lose or send events twice.
    val json = Session.mutex.withLock {
        val events = Session.events.let { events ->
            if (events.length() > 0) {
                // The queue is copied into a local batch and the shared queue is reset to empty.
                // Events added by other calls during the request then stay separate from this
                // batch.
                JSONArray(events.toString()).also {
                    Session.events = JSONArray()
                }
            } else
                JSONArray()
        }

        // createEventJson supplies the id and formatted timestamp, and "type" carries the event
        // name.
        val newEvent = if (isIgnored) null else createEventJson().put("type", event)

        if (newEvent != null) {
            val eventAttributes = JSONObject()
                .put("platform", "android")
                .put("platform_version", Build.VERSION.RELEASE)
                .put("make", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("timezone", TimeZone.getDefault().id)
                .put("locale", locale.toString())
                .put("carrier", getNetworkOperatorOrUnknown())
                .put("chrome_version", getChromeVersion())
                .put("app_version_name", "6.1.5")
                .put("app_version_code", 678)
                .put("app_package_name", getDebugPackageName())
                .put("app_title", getStringRes(R.string.app_name))

            // Caller attributes are written after the defaults, so a caller key such as "locale"
            // replaces the default value.
            attributes?.forEach { eventAttributes.put(it.key, it.value) }

            newEvent.put("attributes", eventAttributes)

            // The millisecond timestamp is written first, so a caller metric named "timestamp"
            // replaces it.
            val eventMetrics = JSONObject()
                .put("timestamp", System.currentTimeMillis())

            metrics?.forEach { eventMetrics.put(it.key, it.value) }

            newEvent.put("metrics", eventMetrics)

            // A session block is added only with a non-empty id and a positive start time.
            if (sessionId.isNotEmpty() && startTime > 0L) {
                val session = JSONObject()
                    .put("id", sessionId)
                    .put("start_timestamp", startTime)

                if (endTime > 0L)
                    session.put("stop_timestamp", endTime)

                // Duration uses the current time for open sessions (end 0) and the stop time for
                // closed ones. Example: start 1000, end 4000 gives 3000. A stop time at or before
                // the start gives no duration at all.
                if (endTime == 0L || endTime > startTime)
                    session.put("duration", (if (endTime > 0L) endTime else System.currentTimeMillis()) - startTime)

                newEvent.put("session", session)
            }
        }

        // Walks backwards so that removals don't shift the indices still to be checked
        for (i in (0 until events.length()).reversed()) {
            // Queued events that are now skipped (the remote list may have changed) are removed
            // before the batch is sent.
            if (events.getJSONObject(i).getString("type").shouldSkipAnalyticsEvent())
                events.remove(i)
        }

        // Leaves room for the new event unless this one is skipped
        val maxCount = if (isIgnored) 100 else 99

        // Drops the oldest events first. Example: 120 queued and a new event means 21 are removed,
        // leaving 99, and the new one makes 100.
        while (events.length() > maxCount)
            events.remove(0)

        if (newEvent != null)
            events.put(newEvent)

        // When sending is not allowed, the trimmed batch, new event included, goes back into the
        // queue. The extra endpoint attributes are kept for later. The null result ends the call.
        if (!hasAnalyticsPermission) {
            info("Analytics event not created (not signed in): $event")
            Session.events = events
            if (newEvent != null && !extraEndpointAttributes.isNullOrEmpty())
                Session.attributes.putAll(extraEndpointAttributes)
            null
        } else if (events.length() > 0) {
            // The endpoint record carries the messaging token as its address. The channel depends
            // on isFlagCSet.
            val endpoint = createEventJson()
                .put("channel", if(isFlagCSet) "GCM" else "CUSTOM")
                .put("address", firebaseToken)

            val endpointAttributes = JSONObject()

            endpointAttributes.put("Platform", "android")
            endpointAttributes.put("PlatformVersion", Build.VERSION.RELEASE)
            endpointAttributes.put("Make", Build.MANUFACTURER)
            endpointAttributes.put("Model", Build.MODEL)
            endpointAttributes.put("Timezone", TimeZone.getDefault().id)
            endpointAttributes.put("Locale", locale.toString())
            endpointAttributes.put("Carrier", getNetworkOperatorOrUnknown())
            endpointAttributes.put("ChromeVersion", getChromeVersion())
            endpointAttributes.put("AppVersion", "6.1.5")
            endpointAttributes.put("AppVersionCode", 678)
            endpointAttributes.put("AppPackageName", getDebugPackageName())
            // Opt-out is "NONE" only with a stored token and notifications enabled; otherwise
            // "ALL".
            endpointAttributes.put("OptOut", if (getFirebaseToken() != null && notificationsEnabled == true) "NONE" else "ALL")

            // Pending session attributes are written first and the caller's extras after, so the
            // extras win on equal keys.
            Session.attributes.forEach { endpointAttributes.put(it.key, it.value) }

            extraEndpointAttributes?.forEach { endpointAttributes.put(it.key, it.value) }

            endpoint.put("attributes", endpointAttributes)

            JSONObject()
                .put("events", events)
                .put("endpoints", JSONArray().apply { put(endpoint) })
        } else {
            // An empty batch sends nothing. The queue is set back to the (empty) local array and
            // the call ends.
            Session.events = events
            null
        }
    } ?: return@runOn

    // Posts the batch. Credentials are left off while not_logged_in is set.
    val response = Dorderio.sharedRepository.api.sendRequest(
        type = JSONObject::class,
        typeToken = if (JSONObject::class !in allowedTypes) object : TypeToken<JSONObject>() {} else null,
        endpoint = "business/event",
        params = json.toRequestBody(),
        env = ServerConfig.apiUrl(),
        doNotAppendCredentials = isNotLoggedIn(),
        method = MethodType.POST,
        parseErrorResponse = false,
        ignore403 = false,
        doubleTimeouts = false,
        grabRedirectUrl = false,
        cookies = null,
        additionalHeaders = null,
        dispatcher = null
    )

    // Any status above 299 is treated as failure. The batch goes back into the queue, and the
    // extras are kept for the next send.
    if (response.status > 299) {
        // Purchases log as errors. A 403 while isNotLoggedIn() is false logs at debug level;
        // everything else is a warning.
        val level = if (isPurchase) Log.ERROR else if (isNotLoggedIn() || response.status != HttpsURLConnection.HTTP_FORBIDDEN) Log.WARN else Log.DEBUG
        log(level, "Analytics event failed: $event, response ${response.status} ${response.result}")
        Session.mutex.withLock {
            // The failed batch comes first and the events queued during the request are appended
            // after it, so the queue stays oldest-first.
            json.optJSONArray("events")?.let { cachedEvents ->
                for (i in 0 until Session.events.length())
                    cachedEvents.put(Session.events.get(i))
                Session.events = cachedEvents
            }
            if (!extraEndpointAttributes.isNullOrEmpty())
                Session.attributes.putAll(extraEndpointAttributes)
        }
        // Each failed purchase also logs a separate analytics event named after the event and the
        // status code, without sending pending events.
        if (isPurchase)
            Analytics.logEvent("${event}_${response.status}", mapOf("flavor" to "dorderioBizc"), logPendingEvents = false)
    } else {
        val responseEvents = response.result?.optJSONArray("events")

        // On success the stashed endpoint attributes have been sent, so they are cleared. Events
        // queued during the request stay queued.
        val success = Session.mutex.withLock {
            // On success, the pending endpoint attributes are cleared; events queued meanwhile stay.
            if (!Session.attributes.isEmpty())
                Session.attributes.clear()

            // Success is reported only for a purchase whose type appears among the events the
            // server sent back.
            isPurchase &&
            responseEvents != null &&
            (0 until responseEvents.length()).any { responseEvents.optJSONObject(it)?.optString("type") == event }
        }
        info("Analytics event created: $event, response ${response.status} ${if (success) response.result else ""}")
        if (success) {
            Analytics.logEvent("${event}_${response.status}", mapOf("flavor" to "dorderioBizc"), logPendingEvents = false)
        }
    }
}

/**
 * The remote editor object decides which preloading key applies: the fluer key when the fluer
 * editor is in use.
 */
val isEditorPreloadingEnabled: Boolean get() =
        Dorderio.pushData?.optJSONObject("editor")?.optBoolean(if (shouldUseFluerEditor()) "fluer_preloading" else "preloading") == true

val debugSuffix: String get() = if (isDebugEnvironment) ".debug" else ""

/**
 * Blocked in a biz build that is not a micro app, or when analytics is enabled outside fluer/bizc.
 */
val isPersonalFlowBlocked: Boolean get() = (isBizBuild && !isMicroApp()) || analyticsEnabled && !isFluerOrBizc

val shouldShowUpgradePrompt: Boolean get() = (isMicroApp() && !isGridsSection()) || analyticsEnabled || isOfflineMode

/**
 * The cached unit wins. An empty stored value gives the first UnitFilter. A stored name that
 * valueOf rejects throws, is logged, and also gives the first value.
 */
val paperMeasureUnit: UnitFilter
    get() = Cache.unitFilter ?: try {
        getPreferences().getString("paper_measure_unit").let {
            if (it.isNotEmpty())
                UnitFilter.valueOf(it.toEnumName())
            else
                UnitFilter.values().first()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, t)
        UnitFilter.values().first()
    }

val isDigitalCardType: Boolean get() = analyticsPaused && prefs().getString("prefsKeyCardType") == "DIGITAL"

val editButtonTextRes: Int get() = if (isPdfUnlocked && Firebase.remoteConfig.getString("edit_pdf_wording") != "short") R.string.edit_everything else R.string.edit

/**
 * Falls back to decrypting the stored password when no hashed password is stored.
 */
val hashedPassword: String get() = prefs().getString("userProfileKeyHashedPassword").let {
    it.ifEmpty { prefs().getString("password").decrypt() }
}

fun emptyString(): String = ""

val pendingOrderIds: Set<String> get() = getPreferences().getStringSet("prefsKeyPendingOrderIds")

/**
 * Never pending in company mode. Otherwise an unlock offer is open when it has been seen but not
 * yet used.
 */
val hasPendingUnlockOffer: Boolean get() = !isCompanyMode && seenPages.let {
    ("sharing_unlock" in it && "sharing_unlocked" !in it) ||
        (!analyticsEnabled && "sign_up_unlock" in it && "sign_up_unlocked_export" !in it)
}

/**
 * Runs in the background context. It stores the new id, clears member permissions for the personal
 * company, and fetches formats unless this is the personal company at sign-in. It then resets
 * brand-kit state, logs the mode, and refreshes cookies only when the id changed.
 */
suspend fun Context.setActiveCompanyId(id: Long, fromSignIn: Boolean = false) {
    withContext(backgroundContext) {
        // Read before the write so the cookie refresh at the end compares the old id with the new
        // one.
        val previousCompanyId = activeCompanyId
        getPreferences().putLong2("prefsKeyActiveCompany", id)
        if (id == personalCompanyId) Cache.memberPermissions = null
        if (!fromSignIn || id != personalCompanyId) Dorderio.formatsRepository.fetchFormats()
        BrandKitContext.reset()
        if (isCompanyMode) info("USING APP IN COMPANY FLOW, COMPANY ID $id")
        else info("USING APP AS PERSONAL USER")
        if (previousCompanyId != id) this@setActiveCompanyId.refreshCookies()
    }
}

val isCreditsEnabled: Boolean get() = prefs().getBoolean("prefsKeyEnableCredits")

/**
 * Lists each MicroApp whose per-app pro unlock flag is set, in enum order.
 */
val proUnlockedApps: List<MicroApp>
    get() = MicroApp.values().filter { prefs().getBoolean("prefsKeyProUnlockedForApp_${it.name}") }

val isEligibleAndUnrestricted: Boolean get() = !isRestricted && isEligible

/**
 * Top-level vals with initialisers are evaluated once, when this file's class is loaded, so later
 * changes to analyticsEnabled or analyticsReady are not seen.
 */
val isFlagCSet: Boolean = analyticsEnabled
val isFlagASet: Boolean = analyticsReady

fun alwaysTrue() = true
fun showUpgradePrompt(): Boolean =
    !Firebase.remoteConfig.getBoolean("no_upgrade_prompt")
/**
 * All of the following must hold: not the video build, not the PDF variant, and not excluded from
 * the flow. Customization must be enabled for Android (true by default), and cookieAppName must be
 * listed in promoted_by_android_apps.
 */
val isPromotedByAndroidApps: Boolean
    get() = !isBizVideoApp && !isDorderioBizcPdf && !isFlowExcluded &&
            Dorderio.pushData?.optJSONObject("company_customization")?.run {
                optBoolean("enabled_android", true) &&
                        optJSONArray("promoted_by_android_apps")?.containsValue(cookieAppName) == true
            } == true
/**
 * Hidden for companies with an account manager, and shown only when this app is listed in the ads
 * banner array.
 */
val isFluerBannerEnabled: Boolean
    get() = currentCompany?.hasAccountManager != true &&
            Dorderio.pushData?.optJSONObject("ads")?.optJSONArray("fluer_banner")?.containsValue(cookieAppName) == true
val isKnowzBannerEnabled: Boolean
    get() = currentCompany?.hasAccountManager != true &&
            Dorderio.pushData?.optJSONObject("ads")?.optJSONArray("knowz_banner")?.containsValue(cookieAppName) == true
/**
 * Uses a per-app key, "enabled_android_" followed by cookieAppName.
 */
val isAutomationEnabledForAndroid: Boolean
    get() = Dorderio.pushData?.optJSONObject("templates")?.optJSONObject("automation")?.optBoolean("enabled_android_$cookieAppName") == true

/**
 * Returns 0 for special accounts. The fallback defaults to 7 days and the regular value to 3.
 * Example: a 3-day trial becomes 0 once purchasedProducts contains the annual plan id or the
 * yearly product id.
 */
fun getAnnualFreeTrialDays(fallback: Boolean = false): Int =
    if (isSpecialAccount) 0 else
            (if (fallback) getDefault().getInt("annualFreeTrialFallback", 7) else
                getDefault().getInt("annualFreeTrial", 3).let { freeTrialDays ->
                    // No trial once one of the annual products was bought
                    if (freeTrialDays > 0 && (listOf(AppConfig.annualPlanId, AppConfig.yearlyProductId) intersect purchasedProducts).isNotEmpty())
                        0
                    else
                        freeTrialDays
                })

/**
 * An empty string is treated like null: the stored token is removed instead of saved.
 */
fun setFirebaseToken(value: String?) {
    if (!value.isNullOrEmpty()) getDefault().putString2("prefsKeyFirebaseToken", value)
    else getDefault().remove("prefsKeyFirebaseToken")
}
fun getFirebaseToken(): String? =
    getDefault().getString("prefsKeyFirebaseToken", null)

/**
 * The list is stored as a Gson JSON string under one key.
 */
fun setMemberOfWorkspaces(value: List<Long>) {
    val prefs = getPreferences()
    val type = object : TypeToken<List<Long>>() {}.type
    prefs.editor().putString("prefsKeyMemberOfWorkspaces", gson.toJson(value, type)).apply()
}

fun setOneOffOrderIds(value: Set<String>) =
    getPreferences().putStringSet2("prefsKeyOneOffOrderIds", value)
fun setPendingOrderIds(value: Set<String>) =
    getPreferences().putStringSet2("prefsKeyPendingOrderIds", value)

/**
 * Runs through a weak reference, so a destroyed context stops the work midway. It makes the logo
 * square and builds a VIEW shortcut that reopens the app with the company id. It updates the
 * existing dynamic shortcut, or adds one and asks the launcher to pin it, and then stores the
 * update time.
 */
fun Context.addOrUpdateCompanyShortcut(company: Company, companyLogo: Bitmap) {
    runOnWeakContext { weakContext ->
        val companyLogoWidth = companyLogo.width
        val companyLogoHeight = companyLogo.height
        // Each weakContext.weakRef.get() leaves the whole block once the context is gone. In
        // that case nothing else runs, including the timestamp write at the end.
        val builder = ShortcutInfoCompat.Builder(
            weakContext.weakRef.get() ?: return@runOnWeakContext,
            "company_${company.id}"
        )
        // Center non-square logos on a square canvas
        val squareLogo =
            if (companyLogoWidth == companyLogoHeight) companyLogo else {
                try {
                    // The canvas side is the longer edge and the logo is centred on it. Example:
                    // 200×100 gives a 200×200 bitmap drawn at (0, 50).
                    val dimensions = max(companyLogoWidth, companyLogoHeight)
                    Bitmap.createBitmap(dimensions, dimensions, Bitmap.Config.ARGB_8888).also { align ->
                        Canvas(align).drawBitmap(
                            companyLogo,
                            (dimensions - companyLogoWidth) / 2f,
                            (dimensions - companyLogoHeight) / 2f,
                            null
                        )
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown. Any other failure to build the square bitmap falls
                    // back to the original logo.
                    if (e is CancellationException)
                        throw e

                    logException(6, e)
                    companyLogo
                }
            }

        val shortcut = builder
            .setIcon(IconCompat.createWithBitmap(squareLogo))
            .setShortLabel(company.name)
            .setLongLabel(company.name)
            .setIntent(
                (weakContext.weakRef.get() ?: return@runOnWeakContext)
                    .intentFor(AppReopenActivity::class.java, "argCompanyId" to company.id).apply {
                        action = "android.intent.action.VIEW"
                    } ?: return@runOnWeakContext
            ).build()

        // Updating is tried only when a dynamic shortcut with the same id exists. If the update
        // returns false, the later branches still run.
        when {
            ShortcutManagerCompat.getDynamicShortcuts(weakContext.weakRef.get() ?: return@runOnWeakContext).any { existingShortcut ->
                existingShortcut.id == shortcut.id
            } && ShortcutManagerCompat.updateShortcuts(weakContext.weakRef.get() ?: return@runOnWeakContext, listOf(shortcut)) -> Unit
            // Up to API 24 a shortcut is only added once
            Build.VERSION.SDK_INT <= 24 && getDefault().getBoolean("prefsKeyAddedShortcutFor_${company.id}") -> Unit
            else -> try {
                ShortcutManagerCompat.addDynamicShortcuts(weakContext.weakRef.get() ?: return@runOnWeakContext, listOf(shortcut))
                // The broadcast PendingIntent receives the launcher's pin result; it uses request
                // code 0 and the shared pendingIntentFlags.
                val resultCallback = PendingIntent.getBroadcast(
                    weakContext.weakRef.get() ?: return@runOnWeakContext,
                    0,
                    ShortcutManagerCompat.createShortcutResultIntent(weakContext.weakRef.get() ?: return@runOnWeakContext, shortcut),
                    pendingIntentFlags
                )
                ShortcutManagerCompat.requestPinShortcut(
                    weakContext.weakRef.get() ?: return@runOnWeakContext,
                    shortcut,
                    resultCallback.intentSender
                )
                // On API 24 and below, a per-company flag records the add, so later calls skip
                // adding again.
                if (Build.VERSION.SDK_INT <= 24)
                    getDefault().putBoolean2("prefsKeyAddedShortcutFor_${company.id}", true)
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                logException(6, e)
            }
        }

        // loadLogo reads this time to limit shortcut refreshes; it is written even when the add
        // failed and was logged.
        getDefault().putLong2("prefsKeyLastShortcutUpdateFor_${company.id}",
            System.currentTimeMillis()
        )
    }
}

inline val isFontCautious get() = getDefault().getBoolean("font_cautious")

/**
 * The stored map value is read as an int, and the card counts as not created when it is 0 or while
 * an intro is active.
 */
inline val isDigitalCardNotCreated get() = isIntroActive() || getPreferences().getInt("prefsKeyDigitalCardCreatedMap")
    .let { it == 0 }

/**
 * Prefers the cached first-name detail; otherwise takes the text before the first space of the
 * stored username.
 */
inline val userFirstName get() = Cache.getDetails()?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull() ?:
    getDefault().getString("username").substringBefore(' ')

/**
 * A null activity or a missing lifecycle scope reports false at once, with no alert. Otherwise the
 * offline alert is shown with a Retry button, and the callback gets false straight away instead of
 * waiting for the button.
 */
fun Activity?.assertUserIsOnline(timedOut: Boolean = false, retry: () -> Unit, callback: (Boolean) -> Unit) {
    val activity = this
    val scope = activity?.lifecycleScopeOrNull
    if (activity == null || scope == null) {
        callback(false)
        return
    }
    scope.launchSafely {
        // A timed out check counts as offline without asking the network again
        if (timedOut || !activity.isNetworkAvailable()) {
            info("Online check: OFFLINE")
            activity.alert(R.string.please_check_your_connection) {
                positiveButton(R.string.retry) {
                    retry()
                }
            }.showSafely()
            callback(false)
        } else {
            info("Online check: ONLINE")
            callback(true)
        }
    }
}

/**
 * True only when the stored hold-order ids and the account's order ids have at least one id in
 * common.
 */
fun hasAccountHoldOrders(): Boolean = userPrefs.contains("prefsKeyAccountHoldOrderIds") &&
    getOrderIds().let { ids -> userPrefs.getStringSet("prefsKeyAccountHoldOrderIds").any { it in ids } }

var purchasedProducts: Set<String>
    get() = prefs().getStringSet("prefsKeyPurchasedProducts")
    set(value) {
        prefs().putStringSet("prefsKeyPurchasedProducts", value)
    }

/**
 * Precedence makes this (analytics enabled and a non-empty remainder after removing "fluer") OR
 * analyticsPaused.
 */
val isFluerOrBizc: Boolean
    get() = analyticsEnabled && "dorderioBizc".removePrefix("fluer").isNotEmpty() || analyticsPaused

/**
 * The value may be stored as a String or as a Long, so it is read as a raw value and turned into
 * text. A changed account stores the String as it is. Otherwise the value must be numeric, or
 * toLong throws. Null removes the key.
 */
var sharedWorkspaceId: String?
    get() = userPrefs.all["prefsKeySharedWorkspaceId"]?.toString()
    set(value) {
        if (value != null && isAccountChanged)
            userPrefs.putString("prefsKeySharedWorkspaceId", value)
        else if (value != null)
            userPrefs.putLong("prefsKeySharedWorkspaceId", value.toLong())
        else
            userPrefs.remove("prefsKeySharedWorkspaceId")
    }

/**
 * A stored true returns at once. Otherwise it asks the Pay client, using the given client or one
 * made from the application context. A not-connected API error counts as unavailable. Other errors
 * are saved in `error` and rethrown. Only definite answers are stored.
 */
suspend fun Context.checkIsWalletAvailable(walletClient: PayClient? = null): Boolean? {
    // Taken before switching dispatchers so the background block holds only the application
    // context, not the receiver.
    val applicationContext = applicationContext

    return withDispatcher(backgroundDispatcher) {
        error = null

        if (prefs().getBoolean("prefsKeyWalletAvailable"))
            return@withDispatcher true

        var status: Int?

        try {
            status = (walletClient ?: Pay.getClient(applicationContext))
                .getPayApiAvailabilityStatus(2)
                .await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(5, e)
            if (e is ApiException && e.statusCode == CommonStatusCodes.API_NOT_CONNECTED) {
                status = 2
            } else {
                error = e

                throw e
            }
        }

        // 0: available, 2: not eligible, anything else stays undecided
        val isAvailable = when (status) {
            0 -> true
            2 -> false
            else -> null
        }

        if (isAvailable != null)
            prefs().putBoolean("prefsKeyWalletAvailable", isAvailable)

        isAvailable
    }
}

val canUseAiImage: Boolean
    get() = !isBizVideoApp && activeCompany.hasAiFeatures == true && isEditorFeatureEnabled("ai_image")

/**
 * Defaults to 5 when the key is missing, but to 0 when pushData or the pricing objects are absent.
 */
fun getReferralsPerMonth(): Int =
    Dorderio.pushData
        ?.optJSONObject("pricing")
        ?.optJSONObject("fluer")
        ?.optInt("referrals_per_month", 5) ?: 0

/**
 * Needs the Android automation flag. Special accounts are also refused when their company's domain
 * (empty if there is no company) is listed in disabled_domains.
 */
fun isAutomationEnabled(): Boolean =
    Dorderio.pushData
        ?.optJSONObject("templates")
        ?.optJSONObject("automation")?.let { automation ->
            return@let automation.optBoolean("enabled_android") && (!isSpecialAccount ||
                automation.optJSONArray("disabled_domains")?.containsValue(company?.domain.orEmpty()) != true)
        } ?: false

val canUseAiLogo: Boolean
    get() = !isBizVideoApp && activeCompany.hasAiFeatures == true && isEditorFeatureEnabled("ai_logo")

val isOfflineMode: Boolean
    get() = prefs().getBoolean("offline_mode")

/**
 * Precedence makes the first term "logged in and not offline". Any of the other flags also makes
 * the result true on its own.
 */
val isRestricted: Boolean
    get() = !isNotLoggedIn() && !isOfflineMode || isSpecialAccount ||
            isProPlus() || isPremium() || isPdfUnlocked || isProUnlocked() || isPoweredUp()

var seenPages: Set<String>
    get() = prefs().getStringSet("seen_pages")
    set(value) {
        prefs().putStringSet("seen_pages", value)
    }

val hasCompanyDataOrBusinessRole: Boolean
    get() = hasCompanyData || hasBusinessRole()

/**
 * Accounts not in the blocked personal flow always use accountId. Otherwise the stored active
 * company id is read, with accountId as its default.
 */
val activeCompanyId: Long
    get() = if (!isPersonalFlowBlocked) accountId else try {
        getPreferences().getLong("prefsKeyActiveCompany", accountId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(5, e)

        // The id may have been stored as an int
        try {
            // Retried as an int read, for a value stored with putInt. If that also fails,
            // accountId is used.
            getPreferences().getInt("prefsKeyActiveCompany", accountId.toInt()).toLong()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(6, e)
            accountId
        }
    }

/**
 * Guests without a paid plan still get access when a free library is offered.
 */
val hasPaidOrGuestLibraryAccess: Boolean
    get() = isPaidUser() || isNotLoggedIn() && hasFreeLibrary()

/**
 * Only special accounts can show company assets, and the stored choice defaults to true.
 */
val showCompanyAssets: Boolean
    get() = isSpecialAccount && getPreferences().getBoolean("prefsKeyShowCompanyAssets", true)

/** Remembers whether the workspace's assets (rather than the user's own) were selected last. */
fun saveCompanyAssetsSelected(selected: Boolean) =
    getPreferences().edit().putBoolean("prefsKeyShowCompanyAssets", selected).apply()

val isFreeAccountAllowed: Boolean
    get() = isFreeAccount()

/** Requests the company logo again and redraws it once a non-empty result arrives. */
fun ImageView.reloadCompanyLogo(
    scope: CoroutineScope?,
    company: Company,
    shortcutSize: Int,
    overrideCompany: Company?,
    lock: Mutex,
    cache: File,
    reloaded: Ref.BooleanRef,
    andAppShortcut: Boolean,
    defaultLogoResId: Int,
    viewHeight: Int
) {
    // Read once, so the request uses the URL as it was when the reload started.
    val logoUrl = company.logoUrl
    // Only a non-null result is drawn. An error result leaves the current image, and
    // showCompanyLogo runs through postOnGlide on the IO dispatcher.
    val onResult: suspend (ApiResult<String>) -> Unit = { imageResult: ApiResult<String> ->
        if (imageResult.result != null)
            postOnGlide(scope = scope, dispatcher = ioDispatcher) {
                showCompanyLogo(
                    company,
                    imageResult.result,
                    shortcutSize,
                    overrideCompany,
                    lock,
                    cache,
                    reloaded,
                    andAppShortcut,
                    defaultLogoResId,
                    viewHeight
                )
            }
    }

    // With no scope nothing is requested. The `return` in the endpoint argument also leaves the
    // function before any request when the company has no logo URL.
    if (scope != null)
        scope.FirestarterK<String>(
            env = "",
            endpoint = logoUrl ?: return,
            doNotAppendCredentials = true,
            ignore403 = true,
            completion = onResult
        )
}

/**
 * Shows a freshly downloaded SVG logo: keeps it in [cache] for the next start, draws it at
 * [viewHeight] (remembering the width it takes), and refreshes the company's app shortcut when
 * asked. A logo that does not parse leaves the default logo.
 */
private suspend fun ImageView.showCompanyLogo(
    company: Company,
    svg: String,
    shortcutSize: Int,
    overrideCompany: Company?,
    lock: Mutex,
    cache: File,
    reloaded: Ref.BooleanRef,
    andAppShortcut: Boolean,
    defaultLogoResId: Int,
    viewHeight: Int
) {
    // An SVG that does not parse is logged. The default logo is set only when its resource id is
    // non-zero, and nothing is cached.
    val picture = try {
        Sharp.loadString(svg).getSharpPicture()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(5, e)
        withContext(mainDispatcher) {
            if (defaultLogoResId != 0)
                setImageResource(defaultLogoResId)
        }
        return
    }

    // The lock makes cache writes one at a time. The flag tells the caller a fresh logo was
    // stored.
    lock.withLock {
        cache.writeText(svg)
        reloaded.element = true
    }

    withContext(mainDispatcher) {
        setImageDrawable(picture.drawable)

        val bounds = picture.bounds
        // Only the company's own logo resizes the view. The width keeps the SVG's aspect ratio at
        // viewHeight and is stored per logo URL. Example: height 100 with 300×150 bounds gives
        // width 200.
        if (overrideCompany == null && bounds.height() > 0f) {
            val width = (viewHeight * bounds.width() / bounds.height()).toInt()
            layoutParams.width = width
            requestLayout()
            prefs().edit().putInt("prefsKeyLastSvgWidthFor_${company.logoUrl}", width).apply()
        }
    }

    if (andAppShortcut) {
        // The picture is stretched into a square of shortcutSize pixels before it is handed to the
        // shortcut code.
        val icon = Bitmap.createBitmap(shortcutSize, shortcutSize, Bitmap.Config.ARGB_8888)
        Canvas(icon).drawPicture(picture.picture, Rect(0, 0, shortcutSize, shortcutSize))
        context?.addOrUpdateCompanyShortcut(company, icon)
    }
}

/**
 * currentCompany wins whenever it is non-null.
 */
fun getActiveCompany() = currentCompany ?: company

/**
 * Any of the business, enterprise or ultimate roles counts.
 */
fun hasBusinessRole() = prefs().getStringSet("prefsKeyRoles").let {
    it.contains("ROLE_BUSINESS") || it.contains("ROLE_ENTERPRISE") || it.contains("ROLE_ULTIMATE")
}

/**
 * Looks only at the first allowed section of the current micro app; with no micro app or no
 * sections, the result is false.
 */
fun isGridsSection() = microApp?.allowedSections?.firstOrNull() == "grids"

fun isPdfFlavor() = "exampleApp".startsWith("pdf")

/**
 * Only when analytics is enabled. The remote flag defaults to true, and a missing pushData also
 * counts as true; only an explicit false turns the fluer editor off.
 */
fun shouldUseFluerEditor(): Boolean = analyticsEnabled &&
        Dorderio.pushData?.optJSONObject("editor")?.optBoolean("android_use_fluer_editor", true) != false

/**
 * Evaluated once per process on first read, so later brand changes do not update it.
 */
val isBrandKitActive by lazy {
    hasCustomBrand()
}

val phoneNumberInUserProfile = true

fun isSignedIn() = ProjectActionHandlerV.instance.currentUser() != null

fun hasPaidPlan() = isDorderioBizcPdf || isPersonalFlowBlocked

/**
 * Special accounts count as free only when not linked to a company. Others need premium or a PDF
 * unlock and no account-hold orders.
 */
fun isFreeAccount() = when {
    isSpecialAccount -> !isCompanyLinked
    else -> (isPremium() || isPdfUnlocked) && !hasAccountHoldOrders()
}

fun isTrialActive() = isProUnlocked() && !hasAccountHoldOrders()

fun isIntroActive() = isProPlus() && !hasAccountHoldOrders()

fun hasAnyPaidPlan() = isProUser || isPaidUser() || isBusinessUser || isAgencyUser

fun analyticsDisabled() = !analyticsEnabled

/**
 * Precedence means special accounts are always unlocked. For others, the stored flag must be set
 * and there must be no account-hold orders.
 */
fun isLibraryUnlocked() = isSpecialAccount ||
        getPreferences().getBoolean("prefsKeyLibraryUnlocked") && !hasAccountHoldOrders()

/**
 * Free PDF imports are allowed by default, since the stored flag defaults to true.
 */
fun canImportPdfFree() = isFreeAccount() || getPreferences().getBoolean("prefsKeyFreePdfImports", true)

fun hasShutterstockFilters() = Dorderio.pushData?.optJSONObject("shutterstock")
        ?.optBoolean("${proPlanKey}_filters") == true

/**
 * False in the video build or without digital_card config. Otherwise it is blocked when the app
 * name is listed, or when the company domain is in disabled_domains; a null company skips the
 * domain check.
 */
fun isDigitalCardAvailable() = !isBizVideoApp && Dorderio.pushData?.optJSONObject("digital_card")?.let {
    it.optJSONArray("disabled_android_apps")?.containsValue(getCookieAppName()) != true &&
            company?.run { it.optJSONArray("disabled_domains")?.containsValue(domain) } != true
} == true

/**
 * Only guests without a paid plan, and offline mode, can see it again. It needs to have been seen
 * once, and the configured minutes (default 10) must have passed since then. Example: last seen 12
 * minutes ago with the default gives true.
 */
fun shouldShowUpgradeScreen(): Boolean = when {
    isNotLoggedIn() && !isPaidUser() || isOfflineMode -> {
        val seenUpgradeScreen = getPreferences().getBoolean("prefsKeySeenUpgradeScreen")

        if (!seenUpgradeScreen)
            false
        else {
            val nowMs = System.currentTimeMillis()

            val timeLastSeenUpgradeScreenMs = getPreferences().getLong("prefsKeyTimeLastSeenUpgradeScreen")

            val minutesAfterLastSeenUpgradeScreenToSeenAgain = Dorderio.pushData?.optJSONObject("pricing")?.optLong(
                "min_app_start_upgrade_interval_minutes",
                10
            ) ?: 10

            val hasElapsedThreshold =
                (nowMs - timeLastSeenUpgradeScreenMs) > TimeUnit.MINUTES.toMillis(
                    minutesAfterLastSeenUpgradeScreenToSeenAgain
                )

            hasElapsedThreshold
        }
    }
    else -> false
}

/**
 * Free accounts always get PDF security. Others need the plan-specific "_security" flag under the
 * remote pdf object.
 */
fun isPdfSecurityEnabled() = when {
    isFreeAccount() -> true
    else -> Dorderio.pushData?.optJSONObject("pdf")
        ?.optBoolean("${proPlanKey}_security") == true
}

fun getOrderIds(): Set<String> = getPreferences().getStringSet("prefsKeyOrderIds")

fun hasFreeTemplates() = Dorderio.pushData?.optJSONObject("templates")?.optJSONArray("free_templates")
        ?.containsValue(getCookieAppName()) == true

fun automationSupportsSvg() = Dorderio.pushData?.optJSONObject("templates")?.optJSONObject("automation")
        ?.optBoolean("supports_svg") == true

fun isPrintCard() = analyticsPaused && getPreferences().getString("prefsKeyCardType") == "PRINT"

/**
 * Negative stored credits are clamped to 0. -1 means credits do not apply.
 */
fun getRemainingCredits(): Int = if ((analyticsEnabled || isCreditsEnabled) && isNotLoggedIn())
    maxOf(0, getPreferences().getInt("prefsKeyCredit"))
else
    -1

/** Fills in the company id where the configured endpoint has a format placeholder. */
fun getBackgroundRemoverEndpoint(): String {
    // The default endpoint holds a %s placeholder. Example: company id 42 gives
    // "brand/companies/42/background-removal". An endpoint without '%' is returned unchanged.
    val endpoint = Dorderio.pushData?.optJSONObject("background_remover")?.optStringOrNull("endpoint")
        ?: "brand/companies/%s/background-removal"
    return if ('%' in endpoint) String.format(endpoint, currentCompanyId()) else endpoint
}

/**
 * The default height is worked out on each call: the layout height when it is positive, otherwise
 * 36dp.
 */
fun ImageView.setLogoWithHeight(overrideViewHeight: Int = if (layoutParams.height > 0) {
    layoutParams.height
} else dpToPixelsInt(36), overrideCompany: Company? = null) {
    showCompanyLogo(false,
        overrideViewHeight,
        R.drawable.app_logomark,
        overrideCompany)
}

fun ImageView.setLogoWithOverrides(overrideViewHeight: Int? = null,
                         defaultLogoResId: Int = R.drawable.app_logo_full,
                         overrideCompany: Company? = null) {
    showCompanyLogo(false,
        overrideViewHeight,
        defaultLogoResId,
        overrideCompany)
}

/**
 * An empty password removes both stored forms. Otherwise the encrypted password is kept for a
 * changed account or when remember-me is on. The MD5 hash is kept only for an unchanged account.
 */
fun savePassword(password: String) {
    getPreferences().run {
        if (password.isNotEmpty()) {
            val newUser = isAccountChanged
            if (newUser || getBoolean("prefsKeyRememberMe", false))
                putString2("password", password.encrypt())
            else
                remove2("password")

            // Only an unchanged account keeps a hashed password
            val hashedPassword = if (!newUser) password.md5Hex() else null
            if (hashedPassword != null)
                putString2("userProfileKeyHashedPassword", hashedPassword)
            else
                remove2("userProfileKeyHashedPassword")
        } else {
            remove2("password")
            remove2("userProfileKeyHashedPassword")
        }
    }
}

/**
 * When no url is given, the company's logoUrl is required; a null one throws at the `!!`.
 */
fun loadLogo(view: ImageView, andAppShortcut: Boolean, defaultLogoResId: Int, company: Company, viewHeight: Int, url: String = company.logoUrl!!) {
    // Any default other than the logomark makes the view wrap its content, capped at viewHeight.
    val withSpecificSize = defaultLogoResId != R.drawable.app_logomark

    if (withSpecificSize) {
        view.layoutParams.width = WRAP_CONTENT
        view.layoutParams.height = WRAP_CONTENT
        view.maxHeight = viewHeight
    }

    val appShortcutSize = dpToPixelsInt(48)

    // A width of 0 lets the image keep its aspect ratio at viewHeight. A non-zero default resource
    // becomes the error image; otherwise the current drawable is kept as the placeholder.
    val rc = loadImage(url).resize(0, viewHeight).centerInside().apply {
        if (defaultLogoResId != 0)
            error(defaultLogoResId)
        else
            withPlaceholder(view.drawable)
    }

    rc.into(view)

    if (andAppShortcut) {
        val prefKey = "prefsKeyLastShortcutUpdateFor_${company.id}"
        val lastShortcutUpdate = System.currentTimeMillis() -
                getPreferences().getLong(prefKey)

        // The shortcut icon is refreshed only once the update interval has passed
        if (lastShortcutUpdate > AppConfig.oneDayMillis) {
            // Both the failure and the success callbacks clear view.tag, which releases the target
            // once loading ends.
            val target = object : Target {
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                    if (e != null)
                        warn(e)
                    view.tag = null
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    if (bitmap != null)
                        view.context?.let { context ->
                            context.addOrUpdateCompanyShortcut(company, bitmap)
                        }

                    view.tag = null
                }
            }

            // Holds a strong reference to the target while the image loads
            view.tag = target
            // Downloads the logo again at 48dp square, separately from the image shown in the
            // view, for use as the shortcut icon.
            loadImage(url).resize(appShortcutSize, appShortcutSize).centerInside().into(target)
        }
    }
}

/** Events missing from the configured pinpoint list are skipped. */
fun String.shouldSkipAnalyticsEvent(): Boolean {
    // Events starting with this prefix are always skipped; the match ignores case.
    if (startsWith("eventOnActivityResumed", true))
        return true

    // Names starting with '_' are never filtered. Other names are skipped only when a remote event
    // list exists and does not contain them.
    if (!startsWith('_')) {
        Dorderio.pushData?.optJSONObject("analytics")?.optJSONArray("pinpoint_events")?.let {
            if (!it.containsValue(this))
                return true
        }
    }

    return false
}

/**
 * Without a pricing object for this app, the paywall is shown. Logged-in, online users read the
 * "on_intro" key and everyone else the "on_entry" key; a missing key defaults to true only when
 * analytics is disabled.
 */
fun shouldShowPaywall2(): Boolean {
    Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject(getCookieAppName())?.let { pricing ->
        return pricing.optBoolean("show_paywall_${if (!isNotLoggedIn() && !isOfflineMode) "on_intro" else "on_entry"}", !analyticsEnabled)
    }

    return true
}

// region Helpers the merged parts share

/**
 * Name of the account's preferences file: one per signed-in user, one shared file for guests.
 */
fun getPreferencesName(): String = "userPrefs_" + userCacheKey()

/**
 * Session ids may carry a prefix the remote config sets, so the backend can tell test sessions
 * apart; null when none is set.
 */
fun getSessionIdPrefix(): String? =
    Dorderio.pushData?.optJSONObject("analytics")?.optString("session_id_prefix")?.takeIf { it.isNotEmpty() }

fun hasSessionIdPrefix(): Boolean = getSessionIdPrefix() != null

/**
 * Presence alone counts; the stored value is not checked here.
 */
fun hasSubscriptionExpiry(): Boolean = getPreferences().contains("prefsKeySubscriptionExpiration")

/**
 * A remote config value read as JSON into [T]; [default] when the key is unset or the value does
 * not parse.
 */
inline fun <reified T> settingOrDefault(key: String, default: T): T =
    Firebase.remoteConfig.getString(key).takeIf { it.isNotEmpty() }?.let {
        // Reified T lets the TypeToken keep the full generic type, so lists and maps parse into
        // their declared element types.
        try {
            gson.fromJson<T>(it, object : TypeToken<T>() {}.type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logThrowable(5, e)
            null
        }
    } ?: default

/**
 * A new analytics record with its own id and the time it was made; events and endpoints add their
 * fields to it.
 */
fun createEventJson(): JSONObject = JSONObject()
    .put("id", UUID.randomUUID().toString())
    .put("timestamp", DateSerialization.dateFormat.format(Date()))

/**
 * A free trial is still open to the account.
 */
val isEligible: Boolean get() = getAnnualFreeTrialDays() > 0 || monthlyFreeTrial() > 0 || weeklyFreeTrialCount(false) > 0

val isDorderioBizcPdf: Boolean get() = "dorderioBizc".endsWith("Pdf")

/**
 * Apps the remote config leaves out of the company customization flow.
 */
val isFlowExcluded: Boolean
    get() = Dorderio.pushData?.optJSONObject("company_customization")?.optJSONArray("excluded_android_apps")?.containsValue(cookieAppName) == true

val isAgencyUser: Boolean get() = prefs().getStringSet("prefsKeyRoles").contains("ROLE_AGENCY")

/**
 * Null when the company has no metadata; callers compare with true, so null counts as false.
 */
private val Company.featureEnabled: Boolean? get() = metadata?.optBoolean("feature_enabled")

/**
 * A company on a paid plan gives its members the plan's access until its payment expires.
 */
private val Company.accessGranted: Boolean get() = plan != null && !paymentExpired

/**
 * optBoolean gives false for a missing key, so null appears only without metadata.
 */
private val Company.roleBasedShutterstock: Boolean? get() = metadata?.optBoolean("role_based_shutterstock")

/**
 * True only when the metadata's roles array contains this role; missing metadata or roles give
 * false.
 */
internal fun Company.hasAccess(role: String): Boolean = metadata?.optJSONArray("roles")?.containsValue(role) == true

internal fun Company.isBusiness(): Boolean = plan == "business"

private val Company.isTeam: Boolean get() = plan == "team"

private val Company.isEnterprise: Boolean get() = plan == "enterprise"

// endregion
