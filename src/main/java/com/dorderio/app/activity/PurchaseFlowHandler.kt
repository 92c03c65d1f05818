/*
 * Handles submission of the downgrade form. It records the chosen reason and comment and sets
 * RESULT_OK, then either finishes or sends the user to the store subscription page. A known
 * purchaseOrderId opens the store directly. Otherwise a chain of callbacks runs: connect to
 * billing, fetch an order id, query purchases, and open the first auto-renewing purchase. One
 * BillingHelper is passed along that chain and released by whichever step ends it. Order ids
 * opened in the store are appended to the shared "prefsKeyOrderIdsPendingCancellation" set in
 * default preferences before the activity finishes.
 */
package com.dorderio.app.activity

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Subscriptions
import com.dorderio.app.utilities.fetchOrderId
import com.dorderio.app.utilities.isSuccessful
import com.dorderio.app.utilities.openSubscriptionInStore
import com.dorderio.app.utilities.resetPurchaseState
import com.dorderio.app.utilities.showPurchaseError
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.putStringSet
import com.dorderio.core.util.hideProgress
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.textOrNull

internal class PurchaseFlowHandler(
    private val activity: DowngradeActivity
) {
    suspend operator fun invoke() {
        val reasonId = activity.reasonGroup.checkedRadioButtonId
        val reasonEntry = activity.resources.getResourceEntryName(reasonId)
        // The reason is the checked radio button's resource entry name without its first two
        // characters. For example, "xyprice" gives "price".
        val reason = reasonEntry.substring(2)
        val comment = activity.etComments.textOrNull

        activity.trackCancellation(reason, comment)

        activity.showToastRes(R.string.thank_you_for_giving_us_feedback)

        // The result is set before branching, so every path below that finishes the activity
        // reports RESULT_OK.
        activity.setResult(Activity.RESULT_OK)

        // Only in-app flows go on to the store steps.
        if (!activity.isFromInApp) {
            activity.finish()
            return
        }

        val purchaseOrderId = activity.purchaseOrderId
        // With a known order id the billing query is skipped. The id is saved as pending only when
        // the store callback runs.
        if (purchaseOrderId != null) {
            activity.openSubscriptionInStore(purchaseOrderId) {
                Companion.addPendingCancellation(purchaseOrderId, activity)
            }
            return
        }

        // Purchase state is reset before starting a fresh billing query.
        resetPurchaseState()

        activity.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
        // This helper is owned by the callback chain below. It is released on the failure paths
        // and in onPurchasesResult.
        val billingHelper = BillingHelper()
        billingHelper.startConnection(activity) {
            Companion.onPurchasesQueried(activity, billingHelper, it)
        }
    }

    companion object {

        private fun onPurchasesQueried(
            activity: DowngradeActivity,
            billingHelper: BillingHelper,
            billingResult: BillingResult?
        ) {
            // A null BillingResult counts as failure here, as does an activity that is not ready.
            if (activity.isReady() && billingResult?.isSuccessful() == true)
                activity.fetchOrderId {
                    onSubscriptionIdResolved(activity, billingHelper, it)
                }
            else {
                activity.showPurchaseError { activity.finish() }
                billingHelper.release()
                activity.hideProgress()
            }
        }

        private fun onSubscriptionIdResolved(
            activity: DowngradeActivity,
            billingHelper: BillingHelper,
            subscriptionId: String?
        ) {
            if (activity.isReady() && subscriptionId != null) {
                val skus = Subscriptions.skus

                // loadSkuDetails is false, so the skuDetails argument is not relied on later.
                billingHelper.queryPurchases(subscriptionSkus = skus, loadSkuDetails = false, ignoreInvalidOrders = false) { result, skuDetails, purchases -> onPurchasesResult(activity, billingHelper, result, skuDetails, purchases) }
            } else if (activity.isInForeground){
                activity.showPurchaseError { activity.finish() }
                billingHelper.release()
                activity.hideProgress()
            }
        }

        private fun onPurchasesResult(
            activity: DowngradeActivity,
            billingHelper: BillingHelper,
            billingResult: BillingResult?,
            skuDetails: List<SkuDetails>,
            purchases: List<Purchase>
        ) {
            if (activity.isInForeground) {
                // A purchase is picked only when billingResult is null; any non-null result leads
                // to the error dialog. The first auto-renewing purchase is used.
                val purchase = if (billingResult == null) purchases.firstOrNull { purchase ->
                    purchase.isAutoRenewing
                } else null

                if (purchase != null)
                    // The store page is opened for the purchase's first product.
                    activity.openSubscriptionInStore(purchase.products.first()) {
                        Companion.savePurchaseOrderId(purchase, activity)
                    }
                else
                    activity.showPurchaseError { activity.finish() }
            }

            // Release and hide run whether or not the activity is in the foreground.
            billingHelper.release()
            activity.hideProgress()
        }

        private fun savePurchaseOrderId(purchase: Purchase, activity: DowngradeActivity) {
            val orderId = purchase.orderId
            // A purchase without an order id adds nothing, but the activity still finishes.
            if (orderId != null)
                defaultPreferences().putStringSet("prefsKeyOrderIdsPendingCancellation", defaultPreferences().getStringSet("prefsKeyOrderIdsPendingCancellation") + orderId)

            activity.finish()
        }

        private fun addPendingCancellation(orderId: String, activity: DowngradeActivity) {
            // Uses the same preference key as savePurchaseOrderId, so both paths add to one
            // pending-cancellation set.
            defaultPreferences().putStringSet("prefsKeyOrderIdsPendingCancellation", defaultPreferences().getStringSet(
                "prefsKeyOrderIdsPendingCancellation") + orderId)
            activity.finish()
        }
    }
}
