package com.dorderio.app.utilities

import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import java.util.Locale
import java.util.concurrent.TimeUnit

/*
 * What the plans on sale offer: trial days, introductory prices and referral credits, from
 * Google Play's product details and the "pricing" section of the remote config.
 */

private fun pricingSwitch(key: String, default: Boolean): Boolean =
    Dorderio.pushData?.optJSONObject("pricing")?.optBoolean(key, default) ?: default

// Product details --------------------------------------------------------------------------------

/**
 * Billing periods the introductory price lasts; 0 without one.
 */
fun SkuDetails.introCycleCount(): Int = if (introductoryPriceAmountMicros > 0) introductoryPriceCycles else 0

val SkuDetails.introductoryCycles: Int get() = introCycleCount()

fun SkuDetails.introductoryPeriodCycles(): Int? = introCycleCount().takeIf { it > 0 }

fun SkuDetails.introductoryPricePeriods(): Int? = introductoryPeriodCycles()

fun SkuDetails.trialDayCount(): Int? = this.freeTrialDays()

/**
 * Products to look up for [productId], then the [fallbacks] when it is not on sale.
 */
fun skuCandidates(productId: String, fallbacks: List<String>): List<String> = (listOf(productId) + fallbacks).distinct()

fun productSkus(productLine: String?, fallbacks: List<String>): List<String> =
    (listOfNotNull(productLine?.takeIf { it.isNotEmpty() }) + fallbacks).distinct()

// Trials -----------------------------------------------------------------------------------------

fun weeklyTrialDays(fallback: Boolean): Int = defaultWeeklyTrialDays(fallback)

fun monthlyTrialDays(fallback: Boolean): Int = defaultMonthlyTrialDays(fallback)

fun yearlyTrialDays(fallback: Boolean): Int = defaultYearlyTrialDays(fallback)

fun trialDays(): Int = freeTrialDays()

/**
 * Whole days left of the running trial; 0 outside a trial.
 */
fun trialDaysLeft(): Int {
    if (!isTrialUser()) return 0
    val left = userPreferences().getLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, 0L) - System.currentTimeMillis()
    return if (left <= 0L) 0 else ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)).toInt()
}

// Plans ------------------------------------------------------------------------------------------

/**
 * The account's plan as keys of the remote config name it.
 */
val proPlanKey: String
    get() = when {
        isProPlusUser() -> "pro_plus"
        hasProAccess() -> "pro"
        else -> "free"
    }

val productName: String get() = Pricing.planName()

/**
 * A "Pro+ only" style label as shown on locked items.
 */
val String.proLabel: String get() = uppercase(Locale.getDefault())

fun qualifiesForYearlyV4(): Boolean = pricingSwitch("yearly_v4_android", false)

fun useSimpleUpgradeDialog(): Boolean = pricingSwitch("simple_upgrade_dialog_android", false)

/**
 * Millions of stock images an upgrade unlocks; with [containsUpsell] the partner collections
 * count as well.
 */
fun upsellCount(containsUpsell: Boolean): Int = stockImageMillions(containsUpsell)

/**
 * Features can be unlocked in the brand variant app when it is installed.
 */
val unlockViaFluerEnabled: Boolean get() = pricingSwitch("unlock_via_fluer_android", false) && isFluerInstalled

// Credits and referrals --------------------------------------------------------------------------

val remainingCredits: Int get() = creditBalance

/**
 * Credits that come with the plan each month.
 */
fun monthlyCredits(): Int = creditsFor(hasRequiredRole())

/**
 * Credits a friend who signs up earns the user ("pricing" → "credits_per_referral").
 */
fun referralCredits(): Int = Dorderio.pushData?.optJSONObject("pricing")?.optInt("credits_per_referral", 0) ?: 0

val referralAvailable: Boolean get() = isUserSignedIn && referralCredits() > 0

val preferUpgradeOverReferral: Boolean get() = pricingSwitch("prefer_upgrade_over_referral_android", true)
