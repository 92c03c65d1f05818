package com.dorderio.app.utilities

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.PaymentMethod
import com.dorderio.businesscards.R
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Credit packs bought through Google Play, on a screen (an activity or a fragment) that lists the
 * packs: it connects billing ([setUpIab]), loads the packs' details ([loadProducts]), buys the
 * pack the user picks ([onPurchaseRequested]), has the server add its credit and consumes it, so
 * the pack can be bought again.
 * The screen shows the packs and their prices ([onSkuDetailsLoaded], [setPrices]).
 */
interface CreditsIab : PurchasesUpdatedListener, AdapterView.OnItemSelectedListener {

    val logTag: String
    val creditIds: List<String>
    var reason: String
    var flavor: String?
    var priceCurrency: String
    var paymentMethod: PaymentMethod
    var wrapper: StripePayment.PaymentSheetWrapper
    var purchasesToReplace: List<Purchase>?
    var pendingAction: (() -> Unit)?
    var fallbackBillingHelper: BillingHelper?
    var isSetupInProgress: Boolean
    val analyticsParams: Map<String, String>?
    val billingDetails: PaymentSheet.BillingDetails?
    val shippingDetails: AddressDetails?
    val publishableKey2: String

    private val activity: Activity
        get() = (this as? Fragment)?.requireActivity() ?: this as Activity

    fun onSkuDetailsLoaded(details: List<SkuDetails>)

    fun setPrices(paymentMethod: PaymentMethod)

    fun getSkuDetails(product: String): SkuDetails?

    fun isActivityOnly(): Boolean = false

    fun isGooglePayEnabled(): Boolean = false

    fun onLeave2(complete: Boolean) {}

    fun resetState() {}

    fun onPaymentCanceled() {}

    fun onPaymentFailed() {}

    /** Once billing is connected the packs are loaded. */
    fun onSetupComplete() = loadProducts()

    fun onSetupFailed() {}

    /**
     * Prices are shown in another currency once the payment method changes, so the currency is
     * reset to USD before [andDo] applies the new method.
     */
    fun selectPaymentMethod(paymentMethod: PaymentMethod, andDo: () -> Unit) {
        priceCurrency = "USD"
        andDo()
    }

    /** Packs are not sold by card ([payWithCard]), so without Google Pay the payment method picker is hidden. */
    fun setupPaymentViews() {
        if (!isGooglePayEnabled())
            activity.findViewById<View>(R.id.sPaymentMethod)?.visibility = View.GONE
    }

    fun clearPurchases(): Boolean {
        purchasesToReplace = null
        return true
    }

    /** Packs on sale: the remote config's list for this app, else [creditIds]. */
    val creditSkus: List<String>
        get() = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject(cookieAppName)?.optJSONArray("credit_packs")
            ?.let { packs -> (0 until packs.length()).mapNotNull { packs.optString(it).takeIf { sku -> sku.isNotEmpty() } } }
            ?.takeIf { it.isNotEmpty() }
            ?: creditIds

    /** The pack SKU a product names: the SKU itself, or the pack whose SKU starts with it. */
    fun getPurchaseDescription(product: String): String =
        creditSkus.firstOrNull { it == product } ?: creditSkus.firstOrNull { it.startsWith(product) } ?: product

    /** The pack's price as the store shows it; card prices come from the server only. */
    fun getFormattedPrice(sku: String, details: SkuDetails?, paymentMethod: PaymentMethod): String? =
        if (paymentMethod == PaymentMethod.GOOGLE) details?.price else null

    /** The pack's price in currency units, to compare packs; null when not known (card prices come from the server only). */
    fun computePriceAmount(sku: String, details: SkuDetails?, paymentMethod: PaymentMethod): Double? =
        if (paymentMethod == PaymentMethod.GOOGLE) details?.let { it.priceAmountMicros / 1_000_000.0 } else null

    /** Card payments need the payment server, which credit packs are not sold through. */
    fun payWithCard(sku: String) = unsupportedPayment(sku)

    fun unsupportedPayment(sku: String) {
        warn("$logTag: ${paymentMethod.name} payment is not available for $sku")
        Toast.makeText(activity, R.string.unsupported_operation, Toast.LENGTH_LONG).show()
        onPaymentFailed()
    }

    private val billingHelper: BillingHelper
        get() = fallbackBillingHelper ?: BillingHelper().also { fallbackBillingHelper = it }

    fun setUpIab() {
        if (isSetupInProgress) return
        isSetupInProgress = true

        billingHelper.startConnection(activity, this) { result ->
            isSetupInProgress = false

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onSetupComplete()
                pendingAction?.let {
                    pendingAction = null
                    it()
                }
            } else {
                warn("$logTag: setup failed: ${result.responseCode} ${result.debugMessage}")
                onSetupFailed()
            }
        }
    }

    /** Loads the packs' details, and the purchases of them that were not consumed yet. */
    fun loadProducts() {
        billingHelper.queryPurchases(oneOffSkus = creditSkus) { result, details, purchases ->
            if (result != null && result.responseCode != BillingClient.BillingResponseCode.OK) {
                warn("$logTag: loading packs failed: ${result.responseCode} ${result.debugMessage}")
                return@queryPurchases
            }

            purchasesToReplace = purchases
            onSkuDetailsLoaded(details)
        }
    }

    fun onPurchaseRequested(sku: String) {
        if (paymentMethod != PaymentMethod.GOOGLE) {
            payWithCard(sku)
            return
        }

        val details = getSkuDetails(sku)
        if (details == null || !billingHelper.isReady) {
            pendingAction = { onPurchaseRequested(sku) }
            setUpIab()
            return
        }

        Analytics.logEvent("Credit pack purchase started", mapOf("product" to details.sku, "reason" to reason))
        billingHelper.launchPurchaseFlow(activity, details)
    }

    /**
     * A bought pack is validated with the server and consumed, so it can be bought again, once the
     * credit went up; the reward screen then opens. Otherwise it is left for Play to refund.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases
                ?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                ?.forEach {
                    info("$logTag: purchased ${it.products}")
                    Dorderio.appScope.launch {
                        AccountHoldPurchaseCheck(false, it, listOfNotNull(getSkuDetails(it.products.first())), activity, billingHelper, arrayOf(1), Ref.BooleanRef()).run()
                    }
                }
            BillingClient.BillingResponseCode.USER_CANCELED -> onPaymentCanceled()
            else -> {
                warn("$logTag: purchase failed: ${result.responseCode} ${result.debugMessage}")
                onPaymentFailed()
            }
        }
        resetState()
    }

    /** The payment method picker lists the methods in [PaymentMethod] order. */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        PaymentMethod.values().getOrNull(position)?.let {
            paymentMethod = it
            setPrices(it)
        }
    }
}

/** Forgets the purchases that were waiting for confirmation. */
fun resetPurchaseState() = setPendingOrderIds(emptySet())
