package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.businesscards.BuildConfig
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.util.alert
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.info
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.withDispatcher
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.pay.Pay
import com.google.android.gms.pay.PayClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

val analyticsReady = BuildConfig.DEBUG && !isDorderio
val analyticsPaused = !isDorderio

val analyticsEnabled = (BuildConfig.DEBUG || !BuildConfig.GOOGLE_PLAY_VERSION) && isDorderio
val companyLogoScope by lazy { createCompanyLogoScope() }

fun Activity?.assertUserIsOnline(timedOut: Boolean = false, retry: () -> Unit, callback: (Boolean) -> Unit) {
    val activity = this
    val scope = activity?.lifecycleScopeOrNull
    // Without an activity or live lifecycle scope, this reports offline without showing an alert.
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

fun hasAccountHoldOrders(): Boolean = userPrefs.contains("prefsKeyAccountHoldOrderIds") &&
    orderIds.let { ids -> userPrefs.getStringSet("prefsKeyAccountHoldOrderIds").any { it in ids } }

var purchasedProducts: Set<String>
    get() = prefs().getStringSet("prefsKeyPurchasedProducts")
    set(value) {
        prefs().putStringSet("prefsKeyPurchasedProducts", value)
    }

val isFluerOrBizc: Boolean
    get() = analyticsEnabled && "dorderioBizc".removePrefix("fluer").isNotEmpty() || analyticsPaused

var sharedWorkspaceId: String?
    get() = userPrefs.all["prefsKeySharedWorkspaceId"]?.toString()
    set(value) {
        // After an account change the id is stored as a string, otherwise as a Long; a non-numeric
        // value makes toLong throw. The getter reads either type back as a string.
        if (value != null && isAccountChanged)
            userPrefs.putString("prefsKeySharedWorkspaceId", value)
        else if (value != null)
            userPrefs.putLong("prefsKeySharedWorkspaceId", value.toLong())
        else
            userPrefs.remove("prefsKeySharedWorkspaceId")
    }

suspend fun Context.checkIsWalletAvailable(walletClient: PayClient? = null): Boolean? {
    val applicationContext = applicationContext

    return withDispatcher(backgroundDispatcher) {
        setError(null)

        // Only a cached true skips the API call, because a stored false reads the same as a
        // missing key and is checked again.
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
            // A disconnected API counts as not eligible, so the result is false and gets cached.
            if (e is ApiException && e.statusCode == CommonStatusCodes.API_NOT_CONNECTED) {
                status = 2
            } else {
                setError(e)

                throw e
            }
        }

        // 0: available, 2: not eligible, anything else stays undecided
        val isAvailable = when (status) {
            0 -> true
            2 -> false
            else -> null
        }

        // Undecided statuses are not cached, so the next call asks again.
        if (isAvailable != null)
            prefs().putBoolean("prefsKeyWalletAvailable", isAvailable)

        isAvailable
    }
}

val canUseAiImage: Boolean
    get() = !isBizVideoApp && activeCompany.hasAiFeatures == true && isEditorFeatureEnabled("ai_image")

fun getReferralsPerMonth(): Int =
    Dorderio.pushData
        ?.optJSONObject("pricing")
        ?.optJSONObject("fluer")
        ?.optInt("referrals_per_month", 5) ?: 0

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

val isRestricted: Boolean
    get() = !isNotLoggedIn && !isOfflineMode || isSpecialAccount ||
            isProPlus || isPremium || isPdfUnlocked || isProUnlocked || isPoweredUp

var seenPages: Set<String>
    get() = prefs().getStringSet("seen_pages")
    set(value) {
        prefs().putStringSet("seen_pages", value)
    }
