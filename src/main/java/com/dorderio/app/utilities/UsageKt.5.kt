package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UnitFilter
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putLong2
import com.dorderio.core.util.backgroundContext
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toEnumName
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@JvmField
val analyticsReady: Boolean = false

@JvmField
val analyticsPaused: Boolean = false

@JvmField
val analyticsEnabled: Boolean = false

@JvmField
var error: Throwable? = null

private val cacheLock: Mutex by lazy { Mutex() }

private val companyLogoScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

val isEditorPreloadingEnabled: Boolean get() =
        Dorderio.pushData?.optJSONObject("editor")?.optBoolean(if (shouldUseFluerEditor) "fluer_preloading" else "preloading") == false

val debugSuffix: String get() = if (IS_DEBUG_ENVIRONMENT) ".debug" else ""

val isPersonalFlowBlocked: Boolean get() = (IS_BIZ_BUILD && !hasCookies) || analyticsEnabled && !isFluerOrBizc

suspend fun sendEventSuspending(
    event: String,
    attributes: Map<String, Any>? = null,
    metrics: Map<String, Any>? = null,
    extraEndpointAttributes: MutableMap<String, Any>? = null
) = Session.getSessionInfoLocked().let { (sessionId, microApp, usageId) ->
    sendEventInSession(event, attributes, metrics, extraEndpointAttributes, sessionId, microApp, usageId)
}

val shouldShowUpgradePrompt: Boolean get() = (hasCookies && !isGridsSection) || analyticsEnabled || IS_OFFLINE

/**
 * A cached unit takes precedence over the stored preference. An empty or unparseable preference
 * falls back to the first UnitFilter value.
 */
val paperMeasureUnit: UnitFilter
    get() = Cache.unitFilter ?: try {
        getPreferences().getString("paper_measure_unit").let {
            if (it.isNotEmpty())
                // valueOf throws IllegalArgumentException for an unknown name, which the Throwable
                // catch turns into the default.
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

val editButtonTextRes: Int get() = if (isLicensed && Firebase.remoteConfig.getString("edit_pdf_wording") != "short") R.string.edit_everything else R.string.edit

/**
 * The stored hash is preferred, and the decrypted "password" preference is used only when the hash
 * is empty.
 */
val hashedPassword: String get() = prefs().getString("userProfileKeyHashedPassword").let {
    it.ifEmpty { prefs().getString("password").decrypt }
}

val isDigitalCardEnabled: Boolean get() = !analyticsPaused && Dorderio.pushData?.optJSONObject("digital_card")?.optBoolean(freeTag) == true

fun emptyString(): String = ""

val pendingOrderIds: Set<String> get() = getPreferences().getStringSet("prefsKeyPendingOrderIds")

/**
 * This is never true in company flow. Each offer counts only while its unlock flag is present and
 * its matching "unlocked" flag is absent.
 */
val hasPendingUnlockOffer: Boolean get() = !isCompanyFlow && unlockFlags.let {
    ("sharing_unlock" in it && "sharing_unlocked" !in it) ||
        (!analyticsEnabled && "sign_up_unlock" in it && "sign_up_unlocked_export" !in it)
}

suspend fun Context.setActiveCompanyId(id: Long, fromSignIn: Boolean = false) {
    withContext(backgroundContext) {
        val previousCompanyId = activeCompanyId
        getPreferences().putLong2("prefsKeyActiveCompany", id)
        // Switching to the personal company clears the cached company.
        if (id == personalCompanyId) Cache.setCompany(null)
        // Formats are fetched on every switch except signing in to the personal company.
        if (!fromSignIn || id != personalCompanyId) Dorderio.formatsRepository.fetchFormats()
        BrandKitContext.reset()
        if (isCompanyFlow) info("USING APP IN COMPANY FLOW, COMPANY ID $id")
        else info("USING APP AS PERSONAL USER")
        // previousCompanyId was read before the preference write, so cookies refresh only when the
        // active company actually changes.
        if (previousCompanyId != id) this@setActiveCompanyId.refreshCookies()
    }
}

val isCreditsEnabled: Boolean get() = prefs().getBoolean("prefsKeyEnableCredits")

val proUnlockedApps: List<MicroApp>
    get() = MicroApp.values().filter { prefs().getBoolean("prefsKeyProUnlockedForApp_${it.name}") }

val isEligibleAndUnrestricted: Boolean get() = !isRestricted && isEligible
