/*
 * Validates one stored purchase against the server when a session starts, then consumes,
 * acknowledges or drops it according to the status that comes back. run reads the credit balance
 * first for one-time products and validates through processGooglePayment. It then branches on the
 * status. Subscriptions and lifetime products go through an account reload before acknowledgement.
 * Credit packs are consumed only if the balance grew. A 400 records the order as invalid, and a
 * non-subscription 409 is consumed. The waiting array and the showingSignUpDialog flag are passed
 * to every helper, so several checks report back through SessionListener and share one sign-up
 * guard.
 */
package com.dorderio.app.utilities

import android.app.Activity

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.BillingResult
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.activity.SignUpForPaymentActivity
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.ServerResponse
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.network.isExpectedFailure
import com.dorderio.app.network.model.ApiResult
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.warn

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AccountHoldPurchaseCheck(
    private val isSubscription: Boolean,
    private val purchase: Purchase,
    private val productDetails: List<SkuDetails>,
    private val activity: Activity,
    private val iab: BillingHelper,
    private val waiting: Array<Int>,
    private val showingSignUpDialog: Ref.BooleanRef
) {
    suspend fun run() {
        // Subscriptions don't grant credit, so there is no balance to compare against
        val creditsBefore = if (isSubscription) -1 else {
            val r = Dorderio.repository.run { fetchCredit() }
            // A failed balance read is logged as a warning when isExpectedFailure accepts the
            // status, and as an error otherwise, and it releases this purchase through
            // decrementAndFinish. Any result that is not Success ends run here and leaves the
            // purchase unconsumed.
            if (r is ApiResult.Fail<*, *>) {
                if (isExpectedFailure(r.status))
                    warn("Failed to check credits after buying credit pack, purchase was not consumed and will be auto refunded, status ${r.status}")
                else
                    error(Exception("Failed to check credits after buying credit pack, purchase was not consumed and will be auto refunded, status ${r.status}, response ${r.errorData}"))

                SessionListener.decrementAndFinish(waiting, iab)
            }
            if (r !is ApiResult.Success<*, *>) return
            r.data as Int
        }

        // Picks the first SkuDetails whose sku is one of the purchase's products. When none
        // matches this is null, and it is still passed to validation.
        val details = productDetails.firstOrNull { pd -> purchase.products.any { s -> s == pd.sku } }
        val r = processGooglePayment(purchase, details, isSubscription)

        // A status below 200 means validation was skipped for a guest, and 200 to 299 means it
        // passed; both count as success below, while a null response reaches only the final else.
        if (r != null && r.status < 200)
            info("IAB purchase of ${purchase.products.joinToString()} validation skipped from session start, user in guest mode")
        else if (r != null && r.status < 300)
            info("IAB purchase of ${purchase.products.joinToString()} validation successful from session start")

        // Subscriptions and products whose id contains ".lifetime." are not consumed here. The
        // account is reloaded, the result goes to handleValidationResult, and the purchase is
        // acknowledged or consumed only once isProductEntitled holds.
        if ((isSubscription || purchase.products.any { it.contains(".lifetime.") }) && r != null && r.status < 300) {
            activity.confirmPurchaseUpgrade(
                { isProductEntitled(purchase) },
                { response ->
                    handleValidationResult(r, showingSignUpDialog, activity, purchase, isSubscription, waiting, iab, response)
                },
                {
                    consumeOrAcknowledge(isSubscription, iab, purchase, waiting)
                }
            )
        } else if (r != null && r.status < 300) {
            // For credit packs, the balance is read again and compared with the one taken before
            // validation.
            val credit = Dorderio.repository.run { fetchCredit() }
            if (credit is ApiResult.Fail<*, *>) {
                if (isExpectedFailure(credit.status))
                    warn("Failed to check credits after validating credit pack, purchase was not consumed and will be auto refunded, status ${credit.status}")
                else
                    error(Exception("Failed to check credits after validating credit pack, purchase was not consumed and will be auto refunded, status ${credit.status}, response ${credit.errorData}"))

                SessionListener.decrementAndFinish(waiting, iab)
            }
            if (credit !is ApiResult.Success<*, *>) return
            val creditsAfter = credit.data as Int
            // Only a grown balance proves the pack was credited. For example, 10 before and 60
            // after consumes the purchase and opens CreditRewardActivity with item 50, while 10
            // and 10 logs an error and leaves the purchase unconsumed.
            if (creditsAfter > creditsBefore) {
                iab.consumePurchase(purchase) { result, token -> onCreditPackConsumed(waiting, iab, result, token) }
                activity.startActivity(activity.intentFor<CreditRewardActivity>("item" to creditsAfter - creditsBefore))
            } else {
                error(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $creditsBefore, IS $creditsAfter"))
                SessionListener.decrementAndFinish(waiting, iab)
            }
        } else if (r != null && r.status == 400) {
            // Adds this purchase's id to the stored set of invalid orders; because it is a set, a
            // repeated id is kept once.
            defaultPrefs().putStringSet(
                "prefsKeyInvalidOrderIds",
                defaultPrefs().getStringSet("prefsKeyInvalidOrderIds") + purchaseId(purchase)
            )
            SessionListener.decrementAndFinish(waiting, iab)
        } else if (!isSubscription && r != null && r.status == 409) {
            // A 409 on a one-time product is consumed instead of being validated again.
            iab.consumePurchase(purchase) { result, token -> onPurchaseConsumedOnConflict(waiting, iab, result, token) }
        } else
            SessionListener.decrementAndFinish(waiting, iab)
    }

    companion object {
        /**
         * Subscriptions are acknowledged and other products consumed; both callbacks end in
         * decrementAndFinish.
         */
        internal fun consumeOrAcknowledge(isSubscription: Boolean, iab: BillingHelper, purchase: Purchase, waiting: Array<Int>) {
            if (isSubscription)
                iab.acknowledgePurchase(purchase) { result -> onPurchaseConsumed(waiting, iab, result) }
            else
                iab.consumePurchase(purchase) { result, token -> onSubscriptionAcknowledged(waiting, iab, result, token) }
        }

        internal fun onPurchaseConsumed(waiting: Array<Int>, iab: BillingHelper, result: BillingResult) {
            logConsumeResult(result)
            SessionListener.decrementAndFinish(waiting, iab)
        }

        internal fun onSubscriptionAcknowledged(waiting: Array<Int>, iab: BillingHelper, result: BillingResult, token: String) {
            logAcknowledgeResult(result)
            SessionListener.decrementAndFinish(waiting, iab)
        }

        @Suppress("UNUSED_PARAMETER")
        internal fun onCreditPackConsumed(waiting: Array<Int>, iab: BillingHelper, result: BillingResult, token: String) {
            logAcknowledgeResult(result)
            SessionListener.decrementAndFinish(waiting, iab)
        }

        internal fun onPurchaseConsumedOnConflict(waiting: Array<Int>, iab: BillingHelper, result: BillingResult, token: String) {
            logAcknowledgeResult(result)
            SessionListener.decrementAndFinish(waiting, iab)
        }

        /**
         * Checks by product id whether the account now reflects the purchase. A ".business."
         * product holds while the user is neither a business user nor a team member, a ".pro."
         * product needs isProPlus(), and anything else needs isPremiumUser. For example,
         * "x.pro.monthly" returns isProPlus().
         */
        internal fun isProductEntitled(purchase: Purchase) = (purchase.products.isNotEmpty() && purchase.products.any { it.contains(".business.") }).let { isBuyingBusiness ->
            if (isBuyingBusiness)
                !isBusinessUser && !isTeamMember
            else {
                (purchase.products.isNotEmpty() && purchase.products.any { it.contains(".pro.") }).let { isBuyingPro ->
                    if (isBuyingPro)
                        isProPlus()
                    else
                        isPremiumUser
                }
            }
        }

        /**
         * Releases the purchase from waiting first. It then acts only when the validation status r
         * and the reload status response are both below 200, no sign-up screen is already showing,
         * and the current activity is not the sign-up screen. A status of 0, which
         * confirmPurchaseUpgrade uses when the reload fails, counts as below 200.
         */
        internal fun handleValidationResult(r: ServerResponse, showingSignUpDialog: Ref.BooleanRef, activity: Activity, purchase: Purchase, isSubscription: Boolean, waiting: Array<Int>, iab: BillingHelper, response: ServerResponse) {
            SessionListener.decrementAndFinish(waiting, iab)

            if (r.status < 200 && response.status < 200 && !showingSignUpDialog.element && activity !is SignUpForPaymentActivity) {
                // A signed-in user no longer needs the deferral marker for this order, so it is
                // removed.
                if (isSignedIn())
                    purchase.orderId?.let { defaultPrefs().remove("prefsKeyPurchaseValidationDeferredFor_$it") }
                else if (purchase.orderId?.let { defaultPrefs().getBoolean("prefsKeyPurchaseValidationDeferredFor_$it") } == true) {
                    if (!defaultPrefs().getBoolean("payment_cautious") && !isProPlus()) {
                        defaultPrefs().putBoolean("prefsKeyProPlus", true)
                        activity.checkAccountStatus {}
                    }
                } else {
                    // Set before the activity starts, so later checks that share this flag skip
                    // the sign-up screen.
                    showingSignUpDialog.element = true
                    activity.startActivity(activity.intentFor<SignUpForPaymentActivity>(
                        "argPurchase" to purchase.originalJson,
                        "argPurchaseSignature" to purchase.signature,
                        "argPurchaseIsSubscription" to isSubscription
                    ))
                }
            }
        }
    }
}

/**
 * Reloads the account so it shows what the purchase granted, hands the answer of the reload to
 * [onResponse] and, once [isEntitled] holds, runs [onEntitled] so the purchase is acknowledged. A
 * purchase whose entitlement does not show is left unacknowledged.
 */
private fun Activity.confirmPurchaseUpgrade(isEntitled: () -> Boolean, onResponse: (ServerResponse) -> Unit, onEntitled: () -> Unit) {
    // Launched in Dorderio.appScope instead of a scope tied to this activity.
    Dorderio.appScope.launch {
        val details = try {
            Dorderio.userRepository.fetchUserDetails(isUnlocked = isEntitled)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(5, t)
            null
        }
        // Failures with no known status become an ApiResponse with status 0, which
        // handleValidationResult treats as below 200.
        val response: ServerResponse = when (details) {
            is UserDetailsResponse.Success -> details.result
            is UserDetailsResponse.Fail -> ApiResponse(details.errorResult?.result, details.errorResult?.status ?: 0)
            null -> ApiResponse(null, 0)
        }
        // Callbacks run on the main thread because they start activities; isEntitled is evaluated
        // again after onResponse runs.
        withContext(Dispatchers.Main) {
            onResponse(response)
            if (isEntitled())
                onEntitled()
        }
    }
}
