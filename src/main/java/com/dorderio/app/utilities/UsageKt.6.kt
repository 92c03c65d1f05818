package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.core.base.editor
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getString
import com.dorderio.core.base.gson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.logException
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.runOnWeakContext
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.math.max

val analyticsEnabled: Boolean by lazy { SP.actualXY.isOn }
/**
 * Read once, when this file's values are first initialised. Later changes are not picked up.
 */
val isFlagCSet: Boolean = analyticsEnabled
val isFlagASet: Boolean = analyticsReady

fun alwaysTrue() = true
fun showUpgradePrompt(): Boolean =
    !Firebase.remoteConfig.getBoolean("no_upgrade_prompt")
val isPromotedByAndroidApps: Boolean
    get() = !isBizVideoApp && !isDorderioBizcPdf && !isFlowExcluded &&
            Dorderio.pushData?.optJSONObject("company_customization")?.run {
                // If "enabled_android" is absent, it counts as enabled.
                optBoolean("enabled_android", true) &&
                        optJSONArray("promoted_by_android_apps")?.containsValue(cookieAppName) == true
            } == true
val isFluerBannerEnabled: Boolean
    get() = company2?.hasAccountManager != true &&
            Dorderio.pushData?.optJSONObject("ads")?.optJSONArray("fluer_banner")?.containsValue(cookieAppName) == true
val isKnowzBannerEnabled: Boolean
    get() = company2?.hasAccountManager != true &&
            Dorderio.pushData?.optJSONObject("ads")?.optJSONArray("knowz_banner")?.containsValue(cookieAppName) == true
val isAutomationEnabledForAndroid: Boolean
    get() = Dorderio.pushData?.optJSONObject("templates")?.optJSONObject("automation")?.optBoolean("enabled_android_$cookieAppName") == true

/**
 * A special account never gets a trial. Without stored values, the fallback gives 7 days and the
 * normal path gives 3.
 */
fun getAnnualFreeTrialDays(fallback: Boolean = false): Int =
    if (isSpecialAccount) 0 else
            (if (fallback) getDefault().getInt("annualFreeTrialFallback", 7) else
                getDefault().getInt("annualFreeTrial", 3).let { freeTrialDays ->
                    // No trial once one of the annual products was bought
                    if (freeTrialDays > 0 && (AppConfig.annualPlanId.split(listOf(AppConfig.yearlyProductId)) intersect purchasedProducts).isNotEmpty())
                        0
                    else
                        freeTrialDays
                })

fun setFirebaseToken(value: String?) {
    // An empty token removes the key instead of storing an empty string.
    if (!value.isNullOrEmpty()) putString(getDefault(), "prefsKeyFirebaseToken", value)
    else remove(getDefault(), "prefsKeyFirebaseToken")
}
fun getFirebaseToken(): String? =
    getDefault().getString("prefsKeyFirebaseToken", null)

fun setMemberOfWorkspaces(value: List<Long>) {
    val prefs = preferences
    // The TypeToken keeps the List<Long> element type for Gson.
    val type = object : TypeToken<List<Long>>() {}.type
    editor(prefs).putString("prefsKeyMemberOfWorkspaces", gson.toJson(value, type)).apply()
}

fun setOneOffOrderIds(value: Set<String>) =
    putStringSet(preferences, "prefsKeyOneOffOrderIds", value)
fun setPendingOrderIds(value: Set<String>) =
    putStringSet(preferences, "prefsKeyPendingOrderIds", value)

fun Context.addOrUpdateCompanyShortcut(company: Company, companyLogo: Bitmap) {
    runOnWeakContext { weakContext ->
        val companyLogoWidth = companyLogo.width
        val companyLogoHeight = companyLogo.height
        // Each weakContext.reference.get() leaves the whole block once the context is gone. In
        // that case nothing else runs, including the timestamp write at the end.
        val builder = ShortcutInfoCompat.Builder(
            weakContext.reference.get() ?: return@runOnWeakContext,
            "company_${company.companyId}"
        )
        // Center non-square logos on a square canvas
        val squareLogo =
            if (companyLogoWidth == companyLogoHeight) companyLogo else {
                try {
                    val dimensions = max(companyLogoWidth, companyLogoHeight)
                    // Pads to a square using the longer side and centres the logo. For example, a
                    // 200x100 logo goes on a 200x200 canvas at offset (0, 50).
                    Bitmap.createBitmap(dimensions, dimensions, Bitmap.Config.ARGB_8888).also { align ->
                        Canvas(align).drawBitmap(
                            companyLogo,
                            (dimensions - companyLogoWidth) / 2f,
                            (dimensions - companyLogoHeight) / 2f,
                            null
                        )
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so it still stops the surrounding work instead of
                    // being logged as a failure.
                    if (e is CancellationException)
                        throw e

                    logException(6, e)
                    // If the square copy can't be made, the original non-square logo is used as
                    // the icon.
                    companyLogo
                }
            }

        val shortcut = builder
            .setIcon(IconCompat.createWithBitmap(squareLogo))
            .setShortLabel(company.companyName)
            .setLongLabel(company.companyName)
            .setIntent(
                (weakContext.reference.get() ?: return@runOnWeakContext)
                    .intentFor<AppReopenActivity>("argCompanyId" to company.companyId).apply {
                        action = "android.intent.action.VIEW"
                    } ?: return@runOnWeakContext
            ).build()

        // An update counts only if a dynamic shortcut with this id already exists and
        // updateShortcuts reports success. Otherwise the add-and-pin branch runs.
        when {
            ShortcutManagerCompat.getDynamicShortcuts(weakContext.reference.get() ?: return@runOnWeakContext).any { existingShortcut ->
                existingShortcut.id == shortcut.id
            } && ShortcutManagerCompat.updateShortcuts(weakContext.reference.get() ?: return@runOnWeakContext, listOf(shortcut)) -> Unit
            // Up to API 24 a shortcut is only added once
            Build.VERSION.SDK_INT <= 24 && getBoolean(getDefault(), "prefsKeyAddedShortcutFor_${company.companyId}") -> Unit
            else -> try {
                ShortcutManagerCompat.addDynamicShortcuts(weakContext.reference.get() ?: return@runOnWeakContext, listOf(shortcut))
                val resultCallback = PendingIntent.getBroadcast(
                    weakContext.reference.get() ?: return@runOnWeakContext,
                    0,
                    ShortcutManagerCompat.createShortcutResultIntent(weakContext.reference.get() ?: return@runOnWeakContext, shortcut),
                    pendingIntentFlags
                )
                ShortcutManagerCompat.requestPinShortcut(
                    weakContext.reference.get() ?: return@runOnWeakContext,
                    shortcut,
                    resultCallback.intentSender
                )
                // The flag is written only on API 24 and below, matching the check that skips
                // re-adding there. Newer versions repeat the add and the pin request every time.
                if (Build.VERSION.SDK_INT <= 24)
                    putBoolean(getDefault(), "prefsKeyAddedShortcutFor_${company.companyId}", true)
            } catch (e: Throwable) {
                // Cancellation is rethrown. Other add or pin failures are only logged, and the
                // timestamp below is still written.
                if (e is CancellationException)
                    throw e

                logException(6, e)
            }
        }

        // This is written whether the shortcut was updated, skipped or failed to add.
        putLong(getDefault(),
            "prefsKeyLastShortcutUpdateFor_${company.companyId}",
            System.currentTimeMillis()
        )
    }
}

inline val isFontCautious get() = getBoolean(getDefault(), "font_cautious")

inline val isDigitalCardNotCreated get() = isIntroActive || getInt(preferences, "prefsKeyDigitalCardCreatedMap")
    .let { it == 0 }

/**
 * Falls back to the first word of the stored username, for example "Ann Lee" gives "Ann". A name
 * with no space is returned whole.
 */
inline val userFirstName get() = Cache.details?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull() ?:
    getString(getDefault(), "username").substringBefore(' ')
