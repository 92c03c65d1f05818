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
        listener: AcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { it.check() }
    ) {
        // Nothing happens when billingClient is null, and the listener is not called either.
        val error = try {
            billingClient?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.i()).build(),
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
        listener: ConsumeResponseListener = ConsumeResponseListener { result, _ -> result.log() }
    ) {
        val error = try {
            billingClient?.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.i()).build(),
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
                purchase.i()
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

    fun launchPurchaseFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        purchaseToReplace: Purchase? = null
    ) {
        billingClient?.run {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)

            val qonversionUserId = purchaseToReplace?.accountIdentifiers?.a

            (qonversionUserId?.takeIf { it == "".md5Hex } ?: obfuscatedAccountId.md5Hex)?.let {
                flowParams.a = it
            }

            // A subscription is replaced only when the account id matches the one set on the flow
            // and the device supports subscription updates. Otherwise a plain purchase flow is
            // launched.
            if (purchaseToReplace != null &&
                qonversionUserId == flowParams.a &&
                billingClient?.isFeatureSupported("subscriptionsUpdate")?.isSuccess == true
            ) {
                flowParams.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().apply {
                        a = purchaseToReplace.i()
                    }.build()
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
                if (result.isSuccess && !skuDetailsList.isNullOrEmpty())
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
                if (result.isSuccess && !skuDetailsList.isNullOrEmpty())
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
            if (result.isSuccess)
                synchronized(purchases) {
                    // A purchase is kept only if at least one of its SKUs is in oneOffSkus. A null
                    // list disables the SKU filter, but an empty list drops every purchase.
                    purchases += purchaseList.filter {
                        it.c() !in purchasesToIgnore &&
                                (oneOffSkus == null || it.skus.any { sku -> sku in oneOffSkus })
                    }
                }
            else
                error = result

            queriedOneOffPurchases = true
            completeQueryIfReady()
        }

        billingClient?.queryPurchasesAsync("subs") { result, subscriptionList ->
            if (result.isSuccess)
                synchronized(purchases) {
                    purchases += subscriptionList.filter {
                        it.c() !in purchasesToIgnore &&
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
                if (!result.isSuccess)
                    error = result
                else if (purchaseHistory != null)
                    // The history only adds SKUs to subscriptionHistorySkus and never adds to the
                    // returned purchases. A null history counts as success with nothing to add.
                    subscriptionHistorySkus = subscriptionHistorySkus + purchaseHistory.flatMap { it.c() }

                queriedHistorySubPurchases = true
                completeQueryIfReady()
            }
        }
    }
    // endregion

}
