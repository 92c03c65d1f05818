package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.core.base.prefs

/**
 * What the user's plan and credits give access to. Everything is read from the state the sign-in
 * and server sync store: the plan flags in the app preferences (prefs()), the subscription
 * expiry, orders on hold and credit balance in the account preferences, and the pricing settings of the remote config, which ConfigRepositoryImpl
 * copies into the default preferences. Nothing here grants access by default: an account with no
 * stored plan is a free account.
 */

private val account: SharedPreferences get() = userPreferences()

/** Subscriptions whose payment failed are on hold and give no access until paid. */
private fun hasOrdersOnHold(): Boolean =
    account.getStringSet(AppConfig.PREFS_KEY_ACCOUNT_HOLD_ORDER_IDS, null)?.isNotEmpty() == true

private fun subscriptionExpiresAt(): Long = account.getLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, 0L)

private fun isSubscriptionRunning(): Boolean = subscriptionExpiresAt() > System.currentTimeMillis()

/** The top plan: Pro+ (prefsKeyProPlus). */
private fun isOnProPlus(): Boolean = isProPlus() && !hasOrdersOnHold()

/** Pro: a premium account or any subscription that has not expired. */
private fun isOnPro(): Boolean =
    (prefs().getBoolean(AppConfig.PREFS_KEY_IS_PREMIUM295, false) || isSubscriptionRunning()) && !hasOrdersOnHold()

/** Pro features unlocked without a subscription, e.g. by a one-off purchase. */
private fun isProUnlockedByPurchase(): Boolean = prefs().getBoolean(AppConfig.PREFS_KEY_PRO_UNLOCKED, false) && !hasOrdersOnHold()

private fun pricing() = Dorderio.pushData?.optJSONObject("pricing")

/** Whether Pro+ includes the AI tools, or they are paid for with credits. */
private fun aiIncludedInProPlus(): Boolean = pricing()?.optBoolean("ai_in_pro_plus") == true

// Plans ------------------------------------------------------------------------------------------

/** A subscription that is paid up and has not expired. */
fun hasSubscription(): Boolean = isSubscriptionRunning() && !hasOrdersOnHold()

/** Pro features: any paid plan, or Pro unlocked by a purchase. */
fun hasProAccess(): Boolean = isOnProPlus() || isOnPro() || isProUnlockedByPurchase()

val hasProAccess: Boolean get() = hasProAccess()

val hasPro: Boolean get() = hasProAccess()

/** A paid Pro or Pro+ plan, not counting one-off unlocks. */
val hasProPlan: Boolean get() = isOnProPlus() || isOnPro()

/** Users on the top plan have nothing to upgrade to; company members other than its admin only when the company allows upselling. */
fun canUpgrade(): Boolean = !isOnProPlus() && (!hasActiveCompany() || isWorkspaceAdmin() || currentCompany()?.allowsUpselling == true)

val canUpgrade: Boolean get() = canUpgrade()

fun canShowUpgrade(): Boolean = canUpgrade()

/** Pro+ can be tried for free while the offered plan has trial days. */
fun canTryProPlus(): Boolean = !isOnProPlus() && freeTrialDays() > 0

/** A yearly subscription can be shared with the family on Google Play. */
fun canShareSubscription(): Boolean = !hasOrdersOnHold() && pricing()?.optBoolean("family_sharing_android") == true

/** Free accounts see ads; any paid plan and company workspaces remove them. */
val adsDisabled: Boolean get() = hasProAccess() || hasActiveCompany()

// Trials -----------------------------------------------------------------------------------------

/** Trial days from the pricing config; [fallback] reads the values used when Google Play is not available. */
fun defaultWeeklyTrialDays(fallback: Boolean): Int =
    defaultPrefs().getInt(if (fallback) "weeklyFreeTrialFallback" else "weeklyFreeTrial", 0)

fun defaultMonthlyTrialDays(fallback: Boolean): Int =
    defaultPrefs().getInt(if (fallback) "monthlyFreeTrialFallback" else "monthlyFreeTrial", 0)

fun defaultYearlyTrialDays(fallback: Boolean): Int =
    defaultPrefs().getInt(if (fallback) "annualFreeTrialFallback" else "annualFreeTrial", if (fallback) 7 else 3)

/** Trial days of the plan offered first, the yearly one. */
fun freeTrialDays(): Int = defaultYearlyTrialDays(false)

/** Days of the product's free trial (Play's ISO 8601 period, e.g. "P1W"); null when it has none. */
fun SkuDetails.freeTrialDays(): Int? = freeTrialPeriod.periodDays()

val SkuDetails.freeTrialDays: Int? get() = freeTrialDays()

private fun String?.periodDays(): Int? {
    val match = Regex("""P(?:(\d+)Y)?(?:(\d+)M)?(?:(\d+)W)?(?:(\d+)D)?""").matchEntire(this ?: return null) ?: return null
    val (years, months, weeks, days) = match.destructured
    return ((years.toIntOrNull() ?: 0) * 365 + (months.toIntOrNull() ?: 0) * 30 + (weeks.toIntOrNull() ?: 0) * 7 + (days.toIntOrNull() ?: 0))
        .takeIf { it > 0 }
}

// Credits ----------------------------------------------------------------------------------------

/** Whether the pricing config sells AI credits in this app. */
val aiCreditsEnabled: Boolean get() = defaultPrefs().getBoolean("prefsKeyEnableCredits", false)

/** The account's credit balance; never negative. */
val creditBalance: Int get() = maxOf(0, account.getInt(AppConfig.PREFS_KEY_CREDIT, 0))

fun creditBalance(): Int = creditBalance

val availableCredit: Int get() = creditBalance

/** The AI credits the account has left. */
fun availableAiCredits(): Int = creditBalance

/** The account's AI credit allowance: its plan's monthly credits, or its balance when that is more. */
fun totalAiCredits(): Int = maxOf(monthlyCredits(), creditBalance)

val aiCredits: Int get() = creditBalance

fun creditCount(): Int = creditBalance

fun availableCredits(): Int = creditBalance

fun aiCreditBalance(): Int = creditBalance

/** The balance was stored by a credits fetch at least once. */
fun creditsLoaded(): Boolean = account.contains(AppConfig.PREFS_KEY_CREDIT)

/** Some of the plan's monthly credits are spent. */
fun hasUsedCredits(): Boolean = creditsLoaded() && creditBalance < monthlyCredits()

val hasCredits: Boolean get() = creditBalance > 0

fun hasAiCredits(): Boolean = aiCreditsEnabled && creditBalance > 0

/** Pro+ with AI included does not use up credits. */
val hasUnlimitedCredits: Boolean get() = isOnProPlus() && aiIncludedInProPlus()

fun hasUnlimitedCredits(): Boolean = hasUnlimitedCredits

/** Enough credits for one paid action (merging PDFs, AI generation). */
fun hasSufficientCredits(): Boolean = hasUnlimitedCredits || creditBalance > 0

val canBuyCredits: Boolean get() = aiCreditsEnabled && canUseBilling()

/** Credits in the smallest pack on sale. */
fun creditsPerPack(): Int = defaultPrefs().getInt(AppConfig.SMALL_CREDIT_PACK_AMOUNT, AppConfig.smallLimit)

/** Monthly credits that come with the Pro+ plan, or with the business plan; 0 when unlimited. */
fun creditsFor(businessLicense: Boolean): Int =
    pricing()?.optInt(if (businessLicense) "business_credits_per_billing_period" else "pro_plus_credits_per_billing_period", 0) ?: 0

// AI ---------------------------------------------------------------------------------------------

/** AI tools without spending credits. */
fun hasAiAccess(): Boolean = hasActiveCompany() && currentCompany()?.hasAiFeatures == true || isOnProPlus() && aiIncludedInProPlus()

/** The AI tools can be used: included in the plan or paid for with credits. */
fun canUseAi(): Boolean = aiToolsEnabled() && (hasAiAccess() || hasAiCredits())

fun canGenerateImageWithAi(): Boolean = canUseAi()

fun canGenerateLogoWithAi(): Boolean = canUseAi() && aiLogoEnabled()

fun canGenerateAiLogos(): Boolean = canGenerateLogoWithAi()

val hasLogoWithAI: Boolean get() = canGenerateLogoWithAi()

fun aiTextAvailable(): Boolean = canUseAi()

fun aiWriteAvailable(): Boolean = aiToolsEnabled() && aiCreditsEnabled

// Paid features ----------------------------------------------------------------------------------

/** The brand kit is a Pro feature; company members get their company's brand kit. */
fun hasBrandKitAccess(): Boolean = hasProAccess() || hasActiveCompany() && hasPermission("assets_view")

val hasBrandKitAccess: Boolean get() = hasBrandKitAccess()

val canAccessBrandKit: Boolean get() = hasBrandKitAccess()

/** Every premium template is open to Pro and to companies with their own templates. */
fun hasUnlimitedTemplates(): Boolean = hasProAccess() || hasActiveCompany()

val allTemplatesUnlocked: Boolean get() = hasUnlimitedTemplates()

/** Premium stock images are licensed with Pro+ and with company plans that include Shutterstock. */
fun hasStockAccess(): Boolean = isOnProPlus() || hasActiveCompany() && currentCompany()?.hasShutterstock == true

fun hasPremiumStock(): Boolean = hasStockAccess()

val hasStockImages: Boolean get() = hasStockAccess()

/** Free accounts search free images only. */
val freeImagesOnly: Boolean get() = !hasStockAccess()

/** Password protection and the other PDF security actions are Pro features. */
val hasPdfSecurityAccess: Boolean get() = hasProAccess()

/** Unlimited QR codes come with Pro. */
fun hasQrCodes(): Boolean = hasProAccess()

/** Wallet passes of digital cards come with Pro+. */
fun hasWallet(): Boolean = isOnProPlus()

/** Free PDF imports left, while the pricing config keeps PDF imports free. */
fun hasFreeUnlocks(): Boolean = defaultPrefs().getBoolean("prefsKeyFreePdfImports", true) && !hasProAccess()

/** Free accounts may import a limited number of PDFs. */
fun hasImportLimit(): Boolean = !hasProAccess()

/** Merging PDFs costs credits unless the plan includes them. */
fun canMergePdfs(): Boolean = hasProAccess() || aiCreditsEnabled

/** A proof of a print order is free with Pro and for company workspaces. */
fun canOrderPrintProof(): Boolean = hasProAccess() || hasActiveCompany()

/** Templates filled in automatically (auto-create) are a Pro+ feature. */
fun canAutoCreate(): Boolean = isOnProPlus() || hasActiveCompany() && hasPermission("campaigns_manage")

fun canAutomateCollections(): Boolean = canAutoCreate()

val canAutomateTemplates: Boolean get() = canAutoCreate()

/** Personalized templates are made from the brand kit, which needs brand kit access. */
fun hasPersonalizedTemplates(): Boolean = hasBrandKitAccess() && brandKitEnabled()

/** Digital cards: free users get one, paid plans more. */
fun canCreateDigitalCard(): Boolean =
    hasProAccess() || Cache.digitalCards.isNullOrEmpty()

val canCreateDigitalCard: Boolean get() = canCreateDigitalCard()

// Billing ----------------------------------------------------------------------------------------

/** Google Play billing is offered unless the pricing config marks payments as cautious. */
fun canUseBilling(): Boolean = !defaultPrefs().getBoolean("payment_cautious", false)

/** Pro plans may also be billed on the web, where the config allows it. */
fun allowsProBilling(): Boolean = pricing()?.optBoolean("allows_pro_billing_android", true) ?: true
