package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import com.dorderio.core.base.resString
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.stringSet
import com.dorderio.core.util.logException
import com.dorderio.core.util.md5Hex
import com.dorderio.core.util.messageOrClassName
import com.qonversion.android.sdk.Qonversion
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.GetBillingConfigParams
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showSafely
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingHelper : BillingClientStateListener {

    private var billingClient: BillingClient? = null

    private var connectionCallback: ((BillingResult) -> Unit)? = null
    private var purchasesListener: PurchasesUpdatedListener? = null

    private val pendingCallbacks = ConcurrentHashMap<Int, (BillingResult?, skuDetails: List<SkuDetails>, purchases: List<Purchase>) -> Unit>()

    fun startConnection(
        context: Context,
        purchasesUpdatedListener: PurchasesUpdatedListener? = null,
        callback: (BillingResult) -> Unit
    ) {
        connectionCallback = callback
        purchasesListener = purchasesUpdatedListener

        // 3: connection closed, a new client is needed
        if (billingClient == null || billingClient?.connectionState == 3)
            // The client's listener reads purchasesListener at call time, so a later
            // startConnection can swap the listener without rebuilding the client.
            billingClient = BillingClient.newBuilder(context)
                .setListener { result, purchases ->
                    purchasesListener?.onPurchasesUpdated(result, purchases)
                }
                .enablePendingPurchases()
                .build()

        // 1: already connecting
        if (billingClient?.connectionState != 1)
            billingClient?.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // The callback is cleared before it runs, so each startConnection delivers at most one
        // setup result.
        connectionCallback?.let { callback ->
            connectionCallback = null
            runDelayed { callback(result) }
        }
    }

    override fun onBillingServiceDisconnected() {
        // A disconnect drops the pending callback without calling it, so that caller gets no
        // result.
        connectionCallback = null
    }

    fun acknowledgePurchase(
        purchase: Purchase,
        listener: AcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { logAcknowledgeResult(it) }
    ) {
        // Nothing happens when billingClient is null, and the listener is not called either.
        val error = try {
            billingClient?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                listener
            )
            null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
            e
        }
        // A thrown exception is reported to the listener as response code 5, so the caller still
        // gets a single response.
        error?.let {
            listener.onAcknowledgePurchaseResponse(
                BillingResult.newBuilder()
                    .setDebugMessage(it.messageOrClassName)
                    .setResponseCode(5)
                    .build()
            )
        }
    }

    fun consumePurchase(
        purchase: Purchase,
        listener: ConsumeResponseListener = ConsumeResponseListener { result, _ -> logConsumeResult(result) }
    ) {
        val error = try {
            billingClient?.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                listener
            )
            null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
            e
        }
        // This mirrors acknowledgePurchase: a thrown exception becomes a code 5 result passed
        // together with the purchase token.
        error?.let {
            listener.onConsumeResponse(
                BillingResult.newBuilder()
                    .setDebugMessage(it.messageOrClassName)
                    .setResponseCode(5)
                    .build(),
                purchase.purchaseToken
            )
        }
    }

    fun showManageSubscriptions(activity: Activity, callback: (String?) -> Unit) {
        billingClient?.showInAppMessages(
            activity,
            InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(2).build()
        ) {
            // Only code 1 carries a purchase token; every other code reports null.
            when (it.responseCode) {
                0 -> callback(null)
                1 -> callback(it.purchaseToken)
                else -> callback(null)
            }
        }
    }

    fun release() {
        try {
            billingClient?.endConnection()
            // If endConnection throws, the client reference is kept, but the callbacks below are
            // still cleared.
            billingClient = null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        connectionCallback = null
        purchasesListener = null
        pendingCallbacks.clear()
    }

    val isReady: Boolean
        get() = billingClient?.isReady == true

    /** Every subscription SKU the account ever bought, as the purchase history queries found them. */
    var subscriptionHistorySkus: List<String> = emptyList()
        private set

    fun launchPurchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        purchaseToReplace: Purchase? = null
    ) {
        billingClient?.run {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)

            val qonversionUserId = purchaseToReplace?.accountIdentifiers?.obfuscatedAccountId

            // The account id is the hash of the signed-in user's id, or the empty-account hash the
            // replaced purchase was made with.
            val accountId = qonversionUserId?.takeIf { it == "".md5Hex() } ?: userId?.md5Hex()
            accountId?.let {
                flowParams.setObfuscatedAccountId(it)
            }

            // A subscription is replaced only when the account id matches the one set on the flow
            // and the device supports subscription updates. Otherwise a plain purchase flow is
            // launched.
            if (purchaseToReplace != null &&
                qonversionUserId == accountId &&
                billingClient?.isFeatureSupported("subscriptionsUpdate")?.isSuccessful() == true
            ) {
                flowParams.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(purchaseToReplace.purchaseToken)
                        .build()
                )
            }

            launchBillingFlow(activity, flowParams.build())
        }
    }

    // region Subscription queries
    /**
     * - [oneOffSkus] null: one-off SKU details are not loaded and one-off purchases are not filtered by SKU
     * - [subscriptionSkus] null: subscription SKU details and the subscription purchase history are not loaded,
     * and subscriptions are not filtered by SKU
     */
    fun queryPurchases(
        oneOffSkus: List<String>? = null,
        subscriptionSkus: List<String>? = null,
        loadSkuDetails: Boolean = true,
        ignoreInvalidOrders: Boolean = true,
        callback: (BillingResult?, skuDetails: List<SkuDetails>, purchases: List<Purchase>) -> Unit
    ) {
        // The callback's hash code is the key, so a second call with the same callback instance
        // replaces the earlier entry and only one of the two completions delivers. release()
        // clears the map, so a query still running at release never calls back.
        val cbKey = callback.hashCode().also { pendingCallbacks[it] = callback }

        // Each flag starts true when its request is skipped. completeQueryIfReady() then waits
        // only for the requests that were actually sent.
        var oneOffSkuDetailsReceived = oneOffSkus == null || !loadSkuDetails
        var subsSkuDetailsReceived = subscriptionSkus == null || !loadSkuDetails

        var queriedOneOffPurchases = false
        var queriedSubPurchases = false
        // The subscription history is fetched only when subscription SKU details are loaded. When
        // they are skipped, this flag counts as already done.
        var queriedHistorySubPurchases = subsSkuDetailsReceived

        var error: BillingResult? = null
        val skuDetails = ArrayList<SkuDetails>()
        val purchases = ArrayList<Purchase>()

        // Every async result calls this, and the callback runs once only when all five flags are
        // set. If the client is null, no query is sent, the flags never all turn true, and the
        // callback stays in pendingCallbacks until release().
        fun completeQueryIfReady() {
            if (oneOffSkuDetailsReceived && subsSkuDetailsReceived && queriedOneOffPurchases &&
                queriedSubPurchases && queriedHistorySubPurchases
            ) {
                // Let Qonversion know about the purchases when it is configured
                if (purchases.isNotEmpty() && resString(R.string.qonversion_key).isNotEmpty()) {
                    try {
                        Qonversion.shared.syncPurchases()
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logException(6, e)
                    }
                }

                // remove() returns the callback at most once, so a later completion after
                // delivery, or one after release(), invokes nothing.
                runDelayed {
                    pendingCallbacks.remove(cbKey)?.invoke(error, skuDetails, purchases)
                }
            }
        }

        if (!oneOffSkuDetailsReceived) {
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(oneOffSkus!!)
                    .setType("inapp")
                    .build()
            ) { result, skuDetailsList ->
                if (result.isSuccessful() && !skuDetailsList.isNullOrEmpty())
                    synchronized(skuDetails) {
                        skuDetails += skuDetailsList
                    }
                else
                    error = result

                oneOffSkuDetailsReceived = true
                completeQueryIfReady()
            }
        }

        if (!subsSkuDetailsReceived) {
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(subscriptionSkus!!)
                    .setType("subs")
                    .build()
            ) { result, skuDetailsList ->
                if (result.isSuccessful() && !skuDetailsList.isNullOrEmpty())
                    synchronized(skuDetails) {
                        skuDetails += skuDetailsList
                    }
                else
                    error = result

                subsSkuDetailsReceived = true
                completeQueryIfReady()
            }
        }

        // Foreign order ids are always excluded. Invalid order ids are excluded only when
        // ignoreInvalidOrders is true.
        val purchasesToIgnore: Set<String> = userPrefs.stringSet("prefsKeyForeignOrderIds") +
                (if (ignoreInvalidOrders) prefs().stringSet("prefsKeyInvalidOrderIds") else emptySet())

        billingClient?.queryPurchasesAsync("inapp") { result, purchaseList ->
            if (result.isSuccessful())
                synchronized(purchases) {
                    // A purchase is kept only if at least one of its SKUs is in oneOffSkus. A null
                    // list disables the SKU filter, but an empty list drops every purchase.
                    purchases += purchaseList.filter {
                        purchaseId(it) !in purchasesToIgnore &&
                                (oneOffSkus == null || it.skus.any { sku -> sku in oneOffSkus })
                    }
                }
            else
                error = result

            queriedOneOffPurchases = true
            completeQueryIfReady()
        }

        billingClient?.queryPurchasesAsync("subs") { result, subscriptionList ->
            if (result.isSuccessful())
                synchronized(purchases) {
                    purchases += subscriptionList.filter {
                        purchaseId(it) !in purchasesToIgnore &&
                                (subscriptionSkus == null || it.skus.any { sku -> sku in subscriptionSkus })
                    }
                }
            else
                error = result

            queriedSubPurchases = true
            completeQueryIfReady()
        }

        if (!queriedHistorySubPurchases) {
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                    .setProductType("subs")
                    .build()
            ) { result, purchaseHistory ->
                if (!result.isSuccessful())
                    error = result
                else if (purchaseHistory != null)
                    // The history only adds SKUs to subscriptionHistorySkus and never adds to the
                    // returned purchases. A null history counts as success with nothing to add.
                    subscriptionHistorySkus = subscriptionHistorySkus + purchaseHistory.flatMap { it.skus }

                queriedHistorySubPurchases = true
                completeQueryIfReady()
            }
        }
    }
    // endregion

}

/*
 * Play Store purchases as the session checks see them: the state and id of a purchase, sending it
 * to the server for validation, and the store pages and warnings that go with a subscription.
 */

/** The Play purchase states (Purchase.PurchaseState): 1 purchased, 2 pending. */
object PurchaseStates {
    const val PURCHASED = Purchase.PurchaseState.PURCHASED
    const val PENDING = Purchase.PurchaseState.PENDING

    fun isInState(state: Int, purchase: Purchase): Boolean = purchase.purchaseState == state
}

/** The id the order sets are keyed by: the order id, or the purchase token when the store gave none. */
fun purchaseId(purchase: Purchase): String = purchase.orderId ?: purchase.purchaseToken

/**
 * The product id as sold in the store [region]: the remote config may map a product to a regional
 * variant ("pricing" → "regional_products_android" → region → product); otherwise the id itself.
 */
fun regionalProductId(productId: String, region: String): String =
    Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("regional_products_android")
        ?.optJSONObject(region.uppercase())?.optString(productId)?.takeIf { it.isNotEmpty() }
        ?: productId

/**
 * Sends a Play purchase to the server for validation; [callback] gets the server's answer on the
 * main thread, or null when the purchase was not sent.
 */
fun processGooglePayment(
    purchase: Purchase,
    productDetails: SkuDetails?,
    isSubscription: Boolean,
    callback: (ApiResponse<*>?) -> Unit
) {
    Dorderio.appScope.launch {
        val result = processGooglePayment(purchase, productDetails, isSubscription)
        withContext(Dispatchers.Main) { callback(result) }
    }
}

/** The same, suspending until the server has answered. */
@Suppress("UNCHECKED_CAST")
suspend fun processGooglePayment(purchase: Purchase, productDetails: SkuDetails?, isSubscription: Boolean): ApiResponse<Any>? =
    try {
        // The payment request reads its answer as Any, so the cast only names that type.
        Dorderio.paymentRepository.validate(purchase, productDetails, isSubscription = isSubscription) as ApiResponse<Any>?
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (t: Throwable) {
        com.dorderio.core.util.logThrowable(5, t)
        null
    }

/** A subscription was found cancelled on the Play Store: the stored plan is reloaded from the server. */
fun onPurchaseCancelled() {
    Analytics.track("Subscription cancelled on Play Store")
    Dorderio.appScope.launch {
        try {
            Dorderio.userRepository.fetchUserDetails()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            com.dorderio.core.util.logThrowable(5, t)
        }
    }
}

/**
 * Reloads the user's details from the server and then runs [onApplied] on the main thread when
 * [isApplied] holds, i.e. when the account now shows what a purchase granted.
 */
fun Activity.refreshUserIf(isApplied: () -> Boolean, onApplied: () -> Unit) {
    Dorderio.appScope.launch {
        try {
            Dorderio.userRepository.fetchUserDetails(isUnlocked = isApplied)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            com.dorderio.core.util.logThrowable(5, t)
        }
        withContext(Dispatchers.Main) {
            if (isApplied()) onApplied()
        }
    }
}

/**
 * Asks the Play Store for the country the user's store account is in and passes it to [block] on
 * the main thread; null when the store could not tell.
 */
fun Activity.withStoreRegion(block: (String?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    val client = BillingClient.newBuilder(applicationContext)
        .setListener { _, _ -> }
        .enablePendingPurchases()
        .build()
    var delivered = false

    fun deliver(region: String?) {
        main.post {
            if (!delivered) {
                delivered = true
                client.endConnection()
                block(region)
            }
        }
    }

    client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            if (result.responseCode != BillingClient.BillingResponseCode.OK)
                return deliver(null)
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { configResult, config ->
                deliver(if (configResult.responseCode == BillingClient.BillingResponseCode.OK) config?.countryCode else null)
            }
        }

        override fun onBillingServiceDisconnected() = deliver(null)
    })
}

/** Opens the Play Store page where the subscription to [productId] is managed, then runs [onOpened]. */
fun Context.openSubscriptionInStore(productId: String, onOpened: () -> Unit) {
    if (openUrl("https://play.google.com/store/account/subscriptions?sku=${Uri.encode(productId)}&package=$packageName"))
        onOpened()
}

/**
 * Tells the user that the payment for the subscription to [productId] is on hold and offers the
 * store page where it is fixed; null when the warning could not be shown.
 */
fun Activity.showAccountHoldWarning(productId: String): AlertDialog? =
    alertCompat(
        this,
        "The payment for your subscription did not go through, so it is on hold. Update your payment method in the Play Store to keep your plan.",
        getString(R.string.payment)
    ) {
        positiveButton(R.string.payment_method) { openSubscriptionInStore(productId) {} }
        negativeButton(android.R.string.cancel) {}
    }.showSafely()

/**
 * The dynamic link the app was opened through, as the dynamic-link service resolves it; null when
 * there is none. This build has no such service, and the link an activity is started with is no
 * dynamic link: the activity opens it itself (Landing's openDeepLink, the redirect screens), so it
 * is not handed on a second time.
 */
fun ComponentActivity.getDynamicLink(callback: (Uri?) -> Unit) {
    callback(null)
}

/**
 * Offers the limited-time discount when the user qualifies for it: [offer] as the server sent it,
 * or the repeat offer stored from earlier sessions. An offer arriving with a cold start is shown
 * under its own reason, so the timed-offer limits do not hold it back.
 */
fun Activity?.showLimitedOffer(
    offer: LimitedOffer? = LimitedOffer.loadRepeatOffer(),
    fromColdStart: Boolean = false
): Boolean = offer?.showOffer(
    this,
    baseReason = if (fromColdStart) "Cold start offer" else LimitedOffer.TIMED_OFFER_REASON
) == true

/**
 * Once the user's team is unlocked again, the account's membership is reloaded from the server so
 * the Pro account takes its seat in the team.
 */
fun Context.requestProAccountToJoinTeam() {
    Dorderio.appScope.launch {
        try {
            Dorderio.userRepository.fetchUserDetails(fetchMembership = true)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            com.dorderio.core.util.logThrowable(5, t)
        }
    }
}

/**
 * Purchase screens check the user's purchases themselves, so the check at session start leaves
 * them alone.
 */
fun Activity.shouldSkipPurchaseCheck(): Boolean = this is Iab

/** Logs how consuming a one-time purchase went. */
internal fun logConsumeResult(result: BillingResult) =
    com.dorderio.core.util.info("IAB consume result ${result.responseCode} ${result.debugMessage}")

/** Logs how acknowledging (or consuming, for credit packs) a purchase went. */
internal fun logAcknowledgeResult(result: BillingResult) =
    com.dorderio.core.util.info("IAB acknowledge result ${result.responseCode} ${result.debugMessage}")

fun Context.openGooglePlaySubscription(productId: String) = openSubscriptionInStore(productId) {}

/** Asks Google Play services to install, update or enable itself, so Play billing can be used again. */
fun Activity.fixGooglePlayServices() {
    com.google.android.gms.common.GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
}
