/*
 * Shows the credit packs as tappable product views and drives selection and purchase through a
 * view model shared across the activity. Each product view is found by a numbered resource id.
 * Through CreditsIab it starts billing setup, and when the view model reports setup done it loads
 * products. onSkuDetailsLoaded then caches the store details, picks a comparison pack, fills in
 * prices and credit amounts, and may preselect a pack. The first tap on a pack selects it and a
 * second tap requests the purchase, which returns as an event for onPurchaseRequested; selection
 * is rendered by raising the chosen view.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.isCreditPackPreselectionEnabled
import com.dorderio.app.utilities.resetPurchaseState
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.viewmodel.credits.CreditPacksEvent
import com.dorderio.app.viewmodel.credits.CreditPacksState
import com.dorderio.app.viewmodel.credits.CreditPacksViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.localizeIntWithSeparator
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.error
import com.dorderio.core.util.parseIntOrNull
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CreditPacks : ScreenFragment(), CreditsIab {

    override val logTag = "Credit IAB"
    override val creditIds = SupportContact.CREDIT_PACK_SKUS
    override var reason = ""
    override var flavor: String? = null
    override var priceCurrency = ""
    /**
     * Store details keyed by SKU, filled only in onSkuDetailsLoaded, so every lookup made before
     * products load returns null.
     */
    private val priceMap = LinkedHashMap<String, SkuDetails>()
    override var paymentMethod = PaymentMethod.GOOGLE
    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    override var purchasesToReplace: List<Purchase>? = null
    override var pendingAction: (() -> Unit)? = null

    override var fallbackBillingHelper: BillingHelper? = null

    override var isSetupInProgress = false

    override val analyticsParams: Map<String, String>? get() = null
    override val billingDetails: PaymentSheet.BillingDetails? get() = null
    override val shippingDetails: AddressDetails? get() = null

    private val viewModel: CreditPacksViewModel by activityViewModels()

    /**
     * Last rendered state, used to skip touching views when the selected pack has not changed; it
     * is null before the first render.
     */
    private var lastState: CreditPacksState? = null

    private fun renderState(newState: CreditPacksState) {
        val product = newState.selectedCreditPack
        // On the first render with nothing selected, both sides are null, so the views keep their
        // layout state. Switching from the first to the third SKU deselects bProduct1 and selects
        // bProduct3, since view numbers are the index plus one.
        if (product != lastState?.selectedCreditPack)
            creditSkus.forEachIndexed { i, sku ->
                val nSku = i + 1
                val bProduct = requireView().findViewById<View>(getResourceId("bProduct$nSku", "id"))

                bProduct.setProductSelected(sku == product)
            }
        lastState = newState
    }

    private fun View.setProductSelected(selected: Boolean) {
        isSelected = selected
        // Selection shows as elevation, animated to 8dp when selected and back to 0 otherwise.
        animate().translationZ(if (isSelected) dpToPixels(8f) else 0f)
    }

    override fun isActivityOnly() = true

    override fun isGooglePayEnabled() = false

    override fun onLeave2(complete: Boolean) = Unit
    override fun resetState() = Unit
    override fun onPaymentCanceled() = Unit
    override fun onPaymentFailed() = Unit
    override fun onSetupComplete() = Unit
    /**
     * A failed setup resets the purchase state through clearPurchases.
     */
    override fun onSetupFailed() {
        clearPurchases()
    }

    override val publishableKey2 get() = ""

    /**
     * Card payment is not offered on this screen, so it is routed to unsupportedPayment.
     */
    override fun payWithCard(sku: String) {
        unsupportedPayment(sku)
    }

    override fun clearPurchases(): Boolean {
        resetPurchaseState()
        // Returns false every time, after resetting the purchase state.
        return false
    }

    /**
     * Tries the key from getPurchaseDescription first, then the raw SKU.
     */
    override fun getSkuDetails(product: String) = priceMap[getPurchaseDescription(product)] ?: priceMap[product]

    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // Each configured SKU returned by the store is cached. Missing ones are reported through
        // error and left out, so their prices later format from null details.
        creditSkus.forEach { sku ->
            val d = details.find { it.sku == sku }
            if (d != null)
                priceMap[sku] = d
            else
                error(Exception("Could not find IAB details of $sku"))
        }

        // If push data holds a pricing object for cookieAppName, its comparison_pack string is
        // used. Only when either JSON object is absent does it fall back to the second configured
        // SKU, or to the last one when there is only one.
        val comparisonPackSkuFromServer = Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject(cookieAppName)?.optString("comparison_pack")
        val comparisonPackSku = comparisonPackSkuFromServer ?: creditSkus.getOrNull(1) ?: creditSkus.last()
        // The comparison product is set only if that SKU was loaded into priceMap.
        val compPackSku = priceMap[comparisonPackSku]
        if (compPackSku != null) viewModel.setComparisonProduct(compPackSku)

        // Prices are filled in from this callback only for Google payment.
        if (paymentMethod == PaymentMethod.GOOGLE)
            setPrices(paymentMethod)

        // Preselects the comparison pack only when nothing is selected yet, so an earlier choice
        // held in the activity-scoped view model is kept.
        if (isCreditPackPreselectionEnabled() && viewModel.state.value.selectedCreditPack == null)
            viewModel.selectCreditPack(comparisonPackSku, getFormattedPrice(comparisonPackSku, priceMap[comparisonPackSku], paymentMethod))
    }

    override fun setPrices(paymentMethod: PaymentMethod) {
        creditSkus.forEachIndexed { i, sku ->
            val nSku = i + 1

            // Store-provided amount first, then the locally configured amount for the pack size
            val nCredits = (if (paymentMethod == PaymentMethod.GOOGLE) priceMap[sku]?.title?.let { parseIntOrNull(it) } else null)
                ?: when {
                    // Each literal reduces to its prefix: "credits.2.1" becomes "credits.2", so a
                    // SKU like "credits.2.3" takes the medium amount. A store title that does not
                    // parse as an int falls through to these prefixes, and an unmatched SKU shows
                    // 0.
                    sku.startsWith("credits.1.1".substringBeforeLast('.')) ->
                        getDefault().getInt("smallCreditPackAmount", AppConfig.DEFAULT_SMALL_CREDIT_PACK_AMOUNT)
                    sku.startsWith("credits.2.1".substringBeforeLast('.')) ->
                        getDefault().getInt("mediumCreditPackAmount", AppConfig.DEFAULT_MEDIUM_CREDIT_PACK_AMOUNT)
                    sku.startsWith("credits.3.1".substringBeforeLast('.')) ->
                        getDefault().getInt("largeCreditPackAmount", AppConfig.DEFAULT_LARGE_CREDIT_PACK_AMOUNT)
                    else -> 0
                }

            val formattedPrice = getFormattedPrice(sku, priceMap[sku], paymentMethod)
            // The first SKU fills tvProduct1Price and tvProduct1Credit, so the layout needs one
            // numbered pair for each configured SKU.
            val tvProductPrice = requireView().findViewById<TextView>(getResourceId("tvProduct${nSku}Price", "id"))
            tvProductPrice.text = formattedPrice

            val tvProductCredit = requireView().findViewById<TextView>(getResourceId("tvProduct${nSku}Credit", "id"))
            tvProductCredit.text = nCredits.localizeIntWithSeparator()
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        creditSkus.forEachIndexed { i, sku ->
            val nSku = i + 1

            val bProduct = requireView().findViewById<View>(getResourceId("bProduct$nSku", "id"))
            bProduct.setOnClickListener {
                // A tap on the pack that is already selected buys it; a tap on any other pack only
                // selects it.
                if (viewModel.state.value.selectedCreditPack == sku) {
                    viewModel.purchase()
                } else {
                    val formattedPrice = getFormattedPrice(sku, priceMap[sku], paymentMethod)
                    // Before prices load, the placeholder uses the locale's separator, for example
                    // "?.??" or "?,??".
                    viewModel.selectCreditPack(sku, formattedPrice ?: "?${decimalFormatSymbols().decimalSeparator}??")
                    // This may pass null if the SKU's details have not loaded.
                    viewModel.setComparisonProduct(priceMap[sku])
                }
            }
        }

        // Billing setup starts here; its completion arrives below as IabSetupDone, which triggers
        // loadProducts.
        setUpIab()

        // Both collectors run in the fragment's lifecycleScope and render or react to each new
        // state and event.
        viewModel.state
            .distinctUntilChanged { old, new -> old == new }
            .onEach(::renderState)
            .launchIn(lifecycleScope)

        viewModel.events.onEach {
            when (it) {
                CreditPacksEvent.IabSetupDone -> loadProducts()
                is CreditPacksEvent.Purchase -> it.creditPack?.let { onPurchaseRequested(it) }
            }
        }.launchIn(lifecycleScope)
    }

    override val layoutRes get() = R.layout.fragment_credit_packs
    override val screen get() = Screen.CREDIT_PACKS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on first creation, so recreating the fragment from saved state neither logs
        // the event nor writes the seen flag again.
        if (savedInstanceState == null) {
            Analytics.logEvent("credit packs")
            userPrefs().putBoolean2("prefsKeySeenCreditPacksScreen", true)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
