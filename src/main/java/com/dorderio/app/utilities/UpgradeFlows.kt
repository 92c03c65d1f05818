package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.activity.UpgradeBusinessAsMemberActivity
import com.dorderio.businesscards.R

/*
 * Ways into the upgrade screens. Every one carries the reason (what the user tried to do) under
 * "argReason", which the screens track and word their offer by. Company members whose company pays
 * for their plan are told to ask the company instead of being sent to buy a plan.
 */

/**
 * Request code of upgrades that unlock a pending action; the screen returns the unlock id.
 */
const val UPGRADE_REQUEST_CODE = 1122

/**
 * The upgrade screen: the business plans for [business], else Pro.
 */
fun Context.upgradeIntent(reason: String?, business: Boolean = false): Intent =
    Intent(this, if (business) UpgradeBusinessActivity::class.java else UpgradeActivity::class.java)
        .putExtra("argReason", reason ?: "Upgrade")
        .also { if (this !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

/**
 * Opens the upgrade screen. [unlockId] and [featureTitle] name the action the purchase unlocks,
 * which the screen hands back to [fragment] (or [callerFragment]) when one waits for it.
 * [skipTrialOffer] opens the plans directly; [fromTemplateFlow] and [fromFeature] tell the screen
 * where it was opened from.
 */
fun Context?.showUpgrade(
    reason: String = "Upgrade",
    skipTrialOffer: Boolean = false,
    fromTemplateFlow: Boolean = false,
    unlockId: String? = null,
    featureTitle: String? = null,
    fragment: Fragment? = null,
    fromFeature: Boolean = false,
    unlocksAction: Boolean = false,
    itemId: String? = null,
    callerFragment: Fragment? = null
) {
    val context = this ?: return
    if (hasActiveCompany() && !canUpgrade()) {
        context.showCompanyFeatureAlert(reason)
        return
    }

    val intent = context.upgradeIntent(reason)
        .putExtra("PROMPT_FLOW", !skipTrialOffer)
        .putExtra("argTemplateFlow", fromTemplateFlow)
        .putExtra("argFromFeature", fromFeature)
        .putExtra("UNLOCK_ID_VIA_FLUER", unlockId ?: itemId?.takeIf { unlocksAction })
        .putExtra("UNLOCK_FEATURE_TITLE", featureTitle)

    val waiting = fragment ?: callerFragment
    if (waiting != null && waiting.isAdded)
        @Suppress("DEPRECATION") waiting.startActivityForResult(intent, UPGRADE_REQUEST_CODE)
    else if (unlocksAction && context is Activity)
        @Suppress("DEPRECATION") context.startActivityForResult(intent, UPGRADE_REQUEST_CODE)
    else
        context.startActivity(intent)
}

fun Fragment.showUpgrade(reason: String = "Upgrade") = activity.showUpgrade(reason, fragment = this)

fun Context?.openUpgrade(reason: String, skipTrialOffer: Boolean = false, fromTemplateFlow: Boolean = false) =
    showUpgrade(reason, skipTrialOffer, fromTemplateFlow)

@JvmName("openUpgradeFor")
fun openUpgrade(context: Context?, reason: String) = context.showUpgrade(reason)

fun Context?.openUpgradeScreen(reason: String) = showUpgrade(reason)

fun Context?.showUpgradeScreen(reason: String, isBusiness: Boolean = false, fragment: Fragment? = null) {
    if (isBusiness) this?.showBusinessUpgrade(reason) else showUpgrade(reason, fragment = fragment)
}

fun Context?.upgrade(reason: String) = showUpgrade(reason)

fun Context?.showPaywall(reason: String = "Paywall") = showUpgrade(reason)

fun Fragment.showPaywall(reason: String = "Paywall") = activity.showUpgrade(reason, fragment = this)

/**
 * The paywall with its offers: paying by invoice, the add-on, and the trial campaign to start
 * (e.g. Constants.aiTrialCampaign; none without). They go to the upgrade screen as extras.
 */
fun Context?.showPaywall(reason: String, showPayByInvoice: Boolean, showAddOn: Boolean = false, startTrialCampaign: String? = null) {
    val context = this ?: return
    if (hasActiveCompany() && !canUpgrade()) {
        context.showCompanyFeatureAlert(reason)
        return
    }

    context.startActivity(
        context.upgradeIntent(reason)
            .putExtra("PROMPT_FLOW", true)
            .putExtra("argShowPayByInvoice", showPayByInvoice)
            .putExtra("argShowAddOn", showAddOn)
            .putExtra("argTrialCampaign", startTrialCampaign)
    )
}

fun Context?.showPremiumPaywall(reason: String, satisfiesInAppPurchaseTier: Boolean = false) =
    showUpgrade(reason, skipTrialOffer = satisfiesInAppPurchaseTier)

fun Context?.openProUpgrade(reason: String) = showUpgrade(reason)

fun Context?.unlockProFeature(reason: String, fromEditor: Boolean = false) = showUpgrade(reason, fromFeature = fromEditor)

/**
 * Opens the plans for an answer (request [UPGRADE_REQUEST_CODE]), which the caller hands on.
 */
fun Context?.requestUpgrade(reason: String, skipTrialOffer: Boolean = false) = showUpgrade(reason, skipTrialOffer, unlocksAction = true)

fun upgradeToPro(context: Context?, reason: String) = context.showUpgrade(reason)

fun openPricing(context: Context?, reason: String) = context.showUpgrade(reason, skipTrialOffer = true)

/**
 * The limited offer, when one is running; the upgrade screen otherwise.
 */
fun Context?.launchUpgradeScreen(reason: String, showOffer: Boolean = false) {
    val context = this ?: return
    if (showOffer && isOfferVisible())
        context.startActivity(Intent(context, ScrollableUpgradeOfferActivity::class.java).putExtra("argReason", reason)
            .also { if (context !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    else
        context.showUpgrade(reason)
}

fun Context?.startOfferFlow(reason: String) = launchUpgradeScreen(reason, showOffer = true)

fun Context?.showUpgradeOffer(reason: String, fromDialog: Boolean = false) = launchUpgradeScreen(reason, showOffer = !fromDialog)

/**
 * The plans for businesses, or a notice when the company takes care of them. [forResult] opens them for an answer
 * (request [UPGRADE_REQUEST_CODE]).
 */
fun Context.showBusinessUpgrade(reason: String, forResult: Boolean = false) {
    if (hasActiveCompany() && !canUpgrade()) showCompanyFeatureAlert(reason)
    else if (forResult && this is Activity) @Suppress("DEPRECATION") startActivityForResult(upgradeIntent(reason, business = true), UPGRADE_REQUEST_CODE)
    else startActivity(upgradeIntent(reason, business = true))
}

fun Context.requestBusinessUpgrade(reason: String) = showBusinessUpgrade(reason, forResult = true)

/**
 * Offers the plans; [withBusinessPlans] shows the business ones. [forceDialog] asks first, and
 * [actionId] names the plan to preselect (with [autoRenew]).
 */
fun Context.offerUpgrade(
    reason: String,
    withBusinessPlans: Boolean = false,
    forceDialog: Boolean = false,
    autoRenew: Boolean = false,
    actionId: String? = null
) {
    val open = {
        if (withBusinessPlans) showBusinessUpgrade(reason)
        else startActivity(upgradeIntent(reason).putExtra("PRODUCT_LINE", actionId).putExtra("argAutoRenew", autoRenew))
    }
    if (forceDialog) showUpgradeDialog(reason, open) else open()
}

/**
 * Credits for the action, when the app sells them; the plans otherwise.
 */
fun Context.openCreditPurchase(reason: String) {
    if (canBuyCredits) startActivity(Intent(this, CreditPacksActivity::class.java).putExtra("argReason", reason))
    else showUpgrade(reason)
}

fun Context.showPurchaseDialog(reason: String = "More credit") =
    showUpgradeDialog(reason, { openCreditPurchase(reason) }, R.string.you_dont_have_enough_credits)

/**
 * Tells the user the action needs Pro+ (or what [message] says) and offers to upgrade.
 */
fun Context.showUpgradeDialog(reason: String, onUpgrade: (() -> Unit)? = null, message: Int = R.string.pro_plus_only): AlertDialog? {
    if (this is Activity && (isFinishing || isDestroyed)) return null
    if (hasActiveCompany() && !canUpgrade()) {
        showCompanyFeatureAlert(reason)
        return null
    }
    return AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.upgrade) { _, _ -> onUpgrade?.invoke() ?: showUpgrade(reason) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

@JvmName("showUpgradeDialogFor")
fun showUpgradeDialog(context: Context?, reason: String) = context?.showUpgradeDialog(reason)

fun Context.showUpgradeAlert(reason: String) = showUpgradeDialog(reason)

fun Context?.showSimpleUpgradeDialog(reason: String) = this?.showUpgradeDialog(reason)

fun Context.showPremiumDialog(reason: String) = showUpgradeDialog(reason)

fun Context.showProFeatureDialog(reason: String) = showUpgradeDialog(reason)

/**
 * The action is locked until the user upgrades (e.g. a locked print proof).
 */
fun Context.showDialogMessage(reason: String) = showUpgradeDialog(reason)

/**
 * The company decides about this feature: the user is asked to contact the company's admin, on the screen that sends
 * the admin the request.
 */
fun Context.showCompanyFeatureAlert(reason: String): AlertDialog? {
    if (this is Activity && (isFinishing || isDestroyed)) return null
    return AlertDialog.Builder(this)
        .setMessage(R.string.pro_plus_only)
        .setPositiveButton(R.string.contact_us) { _, _ -> startActivity(Intent(this, UpgradeBusinessAsMemberActivity::class.java)) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Context.showRestrictedFeature(reason: String) = showUpgradeDialog(reason)
