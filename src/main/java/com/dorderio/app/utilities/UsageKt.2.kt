package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.os.Build
import com.dorderio.app.Dorderio
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.businesscards.R
import com.dorderio.core.base.appResources
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.gson
import com.dorderio.core.base.prefs
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.report
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.core.util.toJson
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

var error: Throwable? = null

val isFluer: Boolean = "dorderioBizc".startsWith("fluer")

fun isPoweredUp(): Boolean =
    prefs().getBoolean("prefsKeyPoweredUp")

fun getCountryCode(): String? =
    if (isNotLoggedIn())
        Cache.details?.get("country_code")?.firstOrNull() ?:
            getPreferences().getString("prefsKeyPendingCountryCode", null) ?:
                prefs().getString("country_id", null)
    else
        prefs().getString("prefsKeyPreSignInCountryCode", null)

fun isProAccessible(): Boolean {
    if (isAppAvailable()) {
        // && binds tighter than ||, so an enabled scheduler grants access even when account hold
        // orders exist.
        return if (isSpecialAccount())
            !isCompanyLinked()
        else
            (isPremium() || isProUnlocked() || prefs().getBoolean("prefsKeyProUnlockedForApp_SOMP"))
                && !hasAccountHoldOrders() || isSchedulerEnabled()
    }

    return false
}

fun isSignUpUnlocked(): Boolean {
    if (!isFluer && !isBizVideoApp) {
        // The push value wins; remote config is only the default when the "export" object lacks
        // the key. Without push data or an "export" object the result is false.
        if (Dorderio.pushData?.optJSONObject("export")
                ?.optBoolean("sign_up_unlock", Firebase.remoteConfig.getBoolean("sign_up_unlock")) == true
        ) {
            val seenPages = seenPages

            // Once either page has been seen the unlock no longer applies.
            return "sign_up_unlock" !in seenPages && "sign_up_unlocked_export" !in seenPages
        }
    }

    return false
}

fun isPremium(): Boolean = isProPlus() ||
        prefs().getBoolean("prefsKeyIsPremium295")

fun getLanguageCode(): String? =
    if (isNotLoggedIn())
        Cache.details?.get("language_code")?.firstOrNull() ?:
            getPreferences().getString("prefsKeyPendingLanguageCode", null) ?:
                prefs().getString("language_code", null)
    else
        prefs().getString("prefsKeyPreSignInLanguageCode", null)

fun isNotLoggedIn() = prefs().getBoolean("not_logged_in")

/**
 * Checks different page names than the sign-up unlock; missing push data gives false without
 * consulting remote config.
 */
fun isShareUnlocked(): Boolean = Dorderio.pushData?.optJSONObject("export")
    ?.optBoolean("share_unlock", Firebase.remoteConfig.getBoolean("share_unlock"))
    ?.let { it && seenPages.let { "sharing_unlock" !in it && "sharing_unlocked" !in it } }
    ?: false

/**
 * Print stays enabled when push data or the "print" object is absent.
 */
fun isPrintEnabled() = !isBizVideoApp && (Dorderio.pushData?.optJSONObject("print")
    ?.optBoolean("enabled_android", true) ?: true)

val locale: Locale?
    get() = getLanguageCode()?.toLocale(getCountryCode())

fun isPaidUser(): Boolean {
    if (isSpecialAccount())
        return true

    return if (isFluer)
        isIntroActive()
    else
        ((isPremium() || isPdfUnlocked() || isVideoUnlocked() || isProUnlocked()) && !hasAccountHoldOrders())
}

fun isCautious() = prefs().getBoolean("cautious")

fun isProUnlocked() = prefs().getBoolean("prefsKeyProUnlocked")

/**
 * The preferences that should always be associated with this account.
 */
fun getPreferences(): SharedPreferences = prefs(getPreferencesName())

/**
 * Returns false whenever the intro isn't active or the account is on trial; only then are offline
 * mode, the account-change rule and the stored expirations checked.
 */
fun hasActiveSubscription() = if (!isIntroActive() || prefs().getBoolean("is_on_trial"))
    false
else {
    isOfflineMode() ||
        (
            isAccountChanged() && (
                getMemberOfWorkspaces().isEmpty() ||
                    getDetachedSubscriptions().let { it != null && it.isNotEmpty() }
                )
        ) || (getPreferences().getLong("prefsKeySubscriptionExpiration") > System.currentTimeMillis()) || (getPreferences().getString("prefsKeySubscriptionsExpirationJson").takeIfNotEmpty()?.let {
            // The stored JSON maps product id to a date string, e.g. {"a":"<past>","b":"<future>"}
            // counts as active because "b" is still ahead.
            try {
                val expirationMap = JSONObject(it)
                // Any product whose expiration date is still in the future
                expirationMap.keys().asSequence().any { productId ->
                    val expiration = DateSerialization.dateFormat.parse(expirationMap.getString(productId))?.time ?: 0L
                    expiration > System.currentTimeMillis()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still propagates instead of
                // reading as "not subscribed".
                throw e
            } catch (e: Throwable) {
                // Any other parse failure is logged and treated as no active product.
                logThrowable(6, e); false
            }
        } == true)
}

/**
 * Own account id always yields null. Lookup order: memory cache (skipped when ignoreCache), stored
 * JSON only if it has white_label_configuration, then the cached company list (also skipped). A
 * malformed stored string throws JSONException out of this call.
 */
fun getCompany(id: Long, ignoreCache: Boolean = false): Company? =
    if (id != getAccountId()) {
        (if (!ignoreCache) Cache.companiesById?.get(id) else null) ?: (prefs().getString("prefsKeyCompanyByIdFor_$id", null)?.let { JSONObject(it) }?.let { o ->
            if (o.has("white_label_configuration")) Company(o, true) else null
        } ?: if (ignoreCache) null else Cache.companies?.find { it.companyId == id })
    } else {
        null
    }

fun isProPlus() = prefs().getBoolean("prefsKeyProPlus")

/**
 * Company ids "dorderio" and "1" count as no custom brand.
 */
fun hasCustomBrand() = !isSpecialAccount() && getCompanyIdString() !in setOf("dorderio", "1")

fun hasCreditPlan() = hasAnyPlanAccess() || prefs().getBoolean("prefsKeyCreditPlan")

fun isAppAvailable() = (isSpecialAccount() ||
    isBizBuild() && (!hasCookies() || microApp == MicroApp.SOMP) ||
    isBackgroundRemoverEnabledInBiz() ||
    isFluer && !isFluerOrBizc()) && hasEnabledApp()

fun isSubscriptionActive() = isIntroActive() && !prefs().getBoolean("is_on_trial") &&
    (!hasSubscriptionExpiry() || getPreferences().getLong("prefsKeySubscriptionExpiration") > System.currentTimeMillis())

val variantPrefix get() = if (isFluer) "fluer_" else ""

fun hasEnabledApp(): Boolean = App.values().any { it.isEnabled() }

fun isAdmin() = getPreferences().getBoolean("is_admin", false)

/**
 * Requires API 32 (S_V2) or later before the resource flag is consulted.
 */
val isTablet get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && appResources().getBoolean(R.bool.is_tablet)

val freeTag get() = "${variantPrefix}free"

fun isShutterstockEnabled() = prefs().getBoolean("prefsKeyShutterstockEnabled", true) && getActiveCompany().shutterstockEnabled == true

fun isBetaEnabled() = isFluer || if (isSpecialAccount()) !isCompanyLinked() else isIntroActive()

val isBizVideoApp get() = "dorderioBizc".startsWith("video")

/**
 * Defaults to 1000 when pricing data is absent.
 */
val creditsPerBillingPeriod: Int
    get() = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("fluer")
        ?.optInt("credits_per_billing_period", 1_000) ?: 1_000

fun hasPlanAccess() = hasPaidPlan() && (isPdfUnlocked() || isPremium()) ||
    isBizVideoApp && (isVideoUnlocked() || isPremium()) ||
    isBizBuild() && isPremium() ||
    hasCookies() && isProUnlocked() ||
    (isBackgroundRemoverEnabledInBiz() || isFluer) && isProPlus()

fun isProUnlockedForAnyApp() = MicroApp.values().any {
    // Builds keys such as "prefsKeyProUnlockedForApp_SOMP", the same key isProAccessible reads.
    @Suppress("LocalVariableName") val prefsKeyProUnlockedForApp_A = "prefsKeyProUnlockedForApp_${it.name}"

    prefs().getBoolean(prefsKeyProUnlockedForApp_A)
}

val isWattApp get() = currentMicroApp() == MicroApp.WATT

val creditsPerReferral: Int
    get() = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("fluer")
        ?.optInt("credits_per_referral", 100) ?: 100

fun isNotBlocked(): Boolean = !isFreeAccount()

val needsUpgrade
    get() =
        isAutomationAvailable() && (!isBizBuild() && !isFluer || !hasCookies() && !isFluerOrBizc() || isAutomationEnabledForAndroid())

fun hasBusinessFeatures(): Boolean = getCurrentCompany()?.let {
    it.isBusiness() || it.isTeam || it.isEnterprise
} == true

val partnerName: String get() = if (isBizBuild() && !hasCookies()) {
    if (Cache.flavors.contains("watt"))
        "wattpad"
    else
        ""
} else {
    ""
}

val isAdvancedPlan
    get() = isBizVideoApp ||
            isBizBuild() && (!hasCookies() || microApp == MicroApp.SOMP) ||
            isFluer && !isFluerOrBizc()

fun isAutomationEnabled() = Dorderio.pushData?.optJSONObject("templates")?.optJSONObject("automation")?.optBoolean(freeTag) == true

fun getShutterstockQuota(business: Boolean): Int {
    val company = getCurrentCompany()

    // Personal quota only when not asked for business and there is neither a company nor a
    // business role.
    return if (!business && company == null && !hasBusinessRole()) {
        ProjectActionHandlerV.personalQuota()
    } else {
        // Roles become null when the array is missing or can't be parsed.
        val roles = Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONArray("role_based")?.toString()?.let {
            val type = object : TypeToken<Set<String>>() {}.type

            try {
                defaultGson().fromJson<Set<String>>(it, type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Duplicate keys are removed by parsing to a generic value and re-serialising
                // before the second attempt; any other failure is reported.
                if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.warn("Duplicate JSON key, falling back to remove duplicates and retry", e)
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

        // With role-based Shutterstock and no role the company grants access to (including null
        // roles), only the company quota applies; otherwise company and personal quotas are
        // summed.
        if (!business && company?.roleBasedShutterstock == true && roles?.any { company.hasAccess(it) } != true) {
            ProjectActionHandlerV.companyQuota()  // No role based sufficiencies, and your company is role based
        } else
            ProjectActionHandlerV.companyQuota() + ProjectActionHandlerV.personalQuota()
    }
}
