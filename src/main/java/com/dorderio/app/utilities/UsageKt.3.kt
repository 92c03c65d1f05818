package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.Company
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.gson
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.error
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.toJsonString
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.CancellationException

val analyticsReady: Boolean = false
val analyticsPaused: Boolean = false
val analyticsEnabled: Boolean = false
lateinit var companyLogoScope: Lazy<*>

// region Preference

val jwtToken: String? get() = defaultPrefs().getString("prefsKeyJwtToken", null)

val userId get() = defaultPrefs().getString("user_id")

val userToken get() = defaultPrefs().getString("user_token")

val userIdInCompany: Long get() = defaultPrefs().getLong("userProfileKeyUserIdInCompany")

/**
 * The stored unlock flag is ignored once the user is premium.
 */
val isVideoUnlocked get() = !isPremium && defaultPrefs().getBoolean("prefsKeyVideoUnlocked")

val hasFullAccess get() = hasAnyPlanAccess || isAutomationEnabled

val userHash get() = defaultPrefs().getString("user_hash")

/**
 * Any unrecognised remote value falls back to wording based on the licence.
 */
val editPdfStringRes: Int get() = when (Firebase.remoteConfig.getString("edit_pdf_wording")) {
    "short" -> R.string.edit
    "upload" -> R.string.upload_to_edit_everything
    else -> if (isLicensed) R.string.edit_everything else R.string.import_and_edit
}

fun upsellStringRes(businessUpsell: Boolean? = null): Int {
    // A null argument counts as a business upsell. Special accounts always get the regular text.
    return if (businessUpsell != false && !isSpecialAccount)
        SupportContact.businessUpsellText()
    else
        SupportContact.regularUpsellText()
}

/**
 * -1 means no credit is known, either because the condition fails or because the preference is
 * unset.
 */
val lifetimeCredit: Int get() =
    if (analyticsEnabled && isNotLoggedIn2) defaultPrefs().getInt("prefsKeyLifetimeCredit", -1) else -1

val isSignUpUnlocked: Boolean get() =
    !analyticsEnabled && !isSpecialAccount &&
            seenPages.let { it.contains("sign_up_unlock") && !it.contains("sign_up_unlocked_br") }

fun monthlyFreeTrial(fallback: Boolean = false): Int {
    if (isSpecialAccount) return 0
    // The fallback count skips the exclusion check entirely.
    if (fallback) return defaultPrefs().getInt("monthlyFreeTrialFallback", 0)
    val trial = defaultPrefs().getInt("monthlyFreeTrial", 0)
    // Exclusions are only checked for a positive trial. Zero or negative values are returned
    // unchanged.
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

val isBackgroundRemoverAvailable: Boolean
    get() = isBackgroundRemoverEnabledInBiz ||
            Dorderio.pushData?.optJSONObject("background_remover")?.optBoolean(freeTag) ?: false

val canRemoveBackground: Boolean get() =
    (hasAnyPlanAccess && !isCompanyLinked) || isBackgroundRemoverAvailable

/**
 * Tries the preferred locale, then the JVM default, then the device locale.
 */
val locale: Locale get() = preferredLocale ?: Locale.getDefault() ?: deviceLocale

val isCardLoginOnboarding: Boolean
        get() =
            analyticsPaused && defaultPrefs().getString("prefsKeyCardLoginFlow") == "ONBOARDING"

val isLogoDevPreloadAutoSelected
    get() =
        Dorderio.pushData?.optJSONObject("digital_card")?.optBoolean("logo_dev_preload_auto_selected") ?: false

/**
 * org.json optInt gives 0 for a missing key, so null only means pushData or "digital_card" is
 * absent.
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

val isBusiness: Boolean get() {
    return analyticsPaused
}

/**
 * Built fresh on every access, so prefs are re-read and the JSON re-parsed each time.
 */
val company: Company get() =
    Company(accountId, appName.capitalized(), appName).apply {
        val set = defaultPrefs().getStringSet("prefsKeyRoles")
        val shutterstock = Dorderio.pushData?.optJSONObject("shutterstock")
        val models = shutterstock?.optJSONObject("models")

        val proModels: Collection<String> = models?.optJSONArray("pro")?.toString()?.let { json ->
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String>? = try {
                getGson().fromJson<List<String>>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A duplicate-key error gets one retry: the JSON is read untyped, written back out
                // and parsed again as a list. Any other error, or a failed retry, is logged and
                // yields null.
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.report("Duplicate JSON key, falling back to remove duplicates and retry", t)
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

        val companyModels: Collection<String> = models?.optJSONArray("company")?.toString()?.let { json ->
            val type = object : TypeToken<List<String>>() {}.type
            val parsed: List<String>? = try {
                getGson().fromJson<List<String>>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.report("Duplicate JSON key, falling back to remove duplicates and retry", t)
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

        val list = proModels + companyModels

        // findLast lets a later match win, so a matching company model takes precedence over a
        // matching pro model. The plan is null when nothing matches the stored roles.
        plan = list.findLast { it.hasModelAccess(set) }

        // AI features stay on unless this app's cookie name is listed. A missing "ai" object or
        // array counts as enabled.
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
    // A null context, or one with no lifecycle scope, drops the callback silently.
    val context = this ?: return
    context.getLifecycleScope()?.launchInScope {
        // The callback runs only when no online step is needed first.
        if (!context.needsToGoOnline())
            callback()
    }
}

//endregion
