package com.dorderio.app.utilities

import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.network.showMessage
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getBooleanPref
import com.dorderio.core.util.capitalizedIndependent
import com.dorderio.core.util.checkNetworkAvailable
import com.dorderio.core.util.contains
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.log
import com.dorderio.core.util.mainDispatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

val debugMode = false

val analyticsPaused = true

var lastThrowable: Throwable? = null

val analyticsEnabled = !"dorderioBizc".startsWith("fluer")

val cacheLock = lazy { Mutex() }

val companyLogoScope = lazy { MainScope() }

/**
 * False when there is no company or when an account manager is present. Otherwise the user must be
 * an admin, and a company with a public parent also needs a member count above smallLimit + 1 or
 * the pricing flag.
 */
val canChangePlanOnWeb: Boolean
    get() = getCompany2()?.let { company ->
        company.hasAccountManager != true && isAdmin() && (!company.hasPublicParent() || (Cache.cachedLimit?.minus(1) ?: Cache.companyMembers[company.companyId]?.size ?: 0) > WorkspaceUser.smallLimit + 1 || (Dorderio.getPushData()?.optJSONObject("pricing")?.optBoolean("web_supports_changing_plan") == true))
    } == true

val isCompanyFeatureEnabled: Boolean
    get() = getActiveCompany().featureEnabled == true

val isLogoAppAvailable: Boolean get() =
    !AppConfig.testing && isCompanyFlowActive() && CookiesKt.microApp == MicroApp.LOGO

val hasAnyPlanAccess: Boolean get() = isSpecialAccount || isIntroActive

/**
 * A null context counts as needing to go online. The offline message is shown on the main
 * dispatcher because this may resume on another thread.
 */
suspend fun Context?.userNeedsToGoOnline(): Boolean = with (this?.applicationContext ?: return true) {
    val isOnline = checkNetworkAvailable()

    if (isOnline)
        log("Online check: ONLINE")
    else {
        log("Online check: OFFLINE")
        withContext(mainDispatcher) { showMessage(R.string.please_check_your_connection, this@with) }
    }

    !isOnline
}

val canCreateTemplate: Boolean
    get() = CreateFlow.CREATE_TEMPLATE.condition()

/**
 * With no stored timestamp the default is the current time, so the difference is 0 and no retry is
 * due. A first 503 stored 31 minutes ago gives 31 >= 30, so a retry is due.
 */
val isParserRetryDue: Boolean
    get() = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - defaultPrefs().getLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())) >= 30

fun String.usePredefinedCollections() = this == "fluer" || this == AppConfig.smallLimit.toString() || (
        analyticsEnabled && !isFluerOrBizc && (this == "dorderio" || this == "1")
        )

val isQrCodeEnabled: Boolean
    get() = isEditorFeatureEnabled("qr_code") && !(isSpecialAccount && (Dorderio.getPushData()?.optJSONObject("editor")?.optJSONArray("qr_code_disabled_domains")?.contains(getCompany2()?.domain.orEmpty()) == true))

/**
 * Without a lifecycle scope the callback runs at once with true, as though the user were offline.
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

fun Fragment.userNeedsToGoOnline(callback: (Boolean) -> Unit) {
    lifecycleScope.launchSafely {
        callback(activity.userNeedsToGoOnline())
    }
}

val isPremiumUser: Boolean get() = isPremium

val hasSubscriptionAccess: Boolean
    get() = isSubscribed || isCompanyMember && getActiveCompany().accessGranted == true

val isNotLoggedIn: Boolean get() = WorkspaceUser.projectPermission == null

val isDigitalCardEnabled: Boolean get() =
    !analyticsPaused && Dorderio.getPushData()?.optJSONObject("digital_card")?.optBoolean(freeTag) == true

val canUsePaidFeatures: Boolean
    get() = (hasSubscriptionAccess || hasTrialAccess) && !isRestricted

val isPdfUnlocked: Boolean
    get() = !isPdfRestricted && defaultPrefs().getBooleanPref("prefsKeyPdfUnlocked")

val userAgent: String
    get() = "DorderioApp/1.0 (Android;${Build.VERSION.RELEASE}) ${productName.capitalizedIndependent}/6.1.5"

val isSchedulerEnabled: Boolean
    get() = Dorderio.getPushData()?.optJSONObject("scheduler")?.optBoolean(freeTag) == true

/**
 * Special accounts always get 0. The fallback count is returned without checking purchases.
 */
fun weeklyFreeTrialCount(fallback: Boolean): Int {
    if (isSpecialAccount)
        return 0

    if (fallback)
        return defaultPrefs().getInt("weeklyFreeTrialFallback", 0)

    val count = defaultPrefs().getInt("weeklyFreeTrial", 0)
    // Purchases are read only when a positive count could still be returned.
    if (count > 0) {
        val purchased = purchasedProducts
        // No free trial once any weekly product has been purchased
        if (AppConfig.weeklyPlanId.plusList(listOf(AppConfig.weeklyProductId)).any { it in purchased })
            return 0
    }

    return count
}

/**
 * Special accounts depend only on admin rights. Other users need an inactive intro or premium
 * access.
 */
val canUseFeatures: Boolean
    get() = if (isSpecialAccount) isAdmin() else !isRestricted && (!isIntroActive || isPremium)
