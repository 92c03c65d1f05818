/*
 * Shows a screen of credit packs and a payment-method spinner and buys the chosen pack through the
 * CreditsIab billing flow. onCreate reads the intent extras, restores the saved selection,
 * attaches listeners and calls setUpIab. Store details that arrive in onSkuDetailsLoaded are kept
 * in skuDetailsMap, and setPrices uses them to fill each pack's credit count and price.
 * selectedProduct is shared by the pack buttons, setPrices, the buy button, updateSelectionViews
 * and the saved instance state. setPrices may move it to a larger pack when a smaller one cannot
 * cover the credits needed.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.refreshUsage
import com.dorderio.app.utilities.withFlavor
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.animateFadeIn
import com.dorderio.core.base.animateFadeOut
import com.dorderio.core.base.applyVerticalInsetPadding
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getIntegerRes
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.setBoolean
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.setupWindowInsets
import com.dorderio.core.util.applyBottomPadding
import com.dorderio.core.util.bind
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.logException
import com.dorderio.core.util.parseIntOrNull
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails

/**
 * The overrides below give the CreditsIab code its flavor, credit ids, currency, reason and
 * callbacks. Pack selection and pricing on screen stay in this class.
 */
class CreditPacksActivity : ToolbarActivity(), CreditsIab {

    /**
     * Comes from the "argRequiredCredit" extra. At 0, no pack with a non-negative amount is hidden
     * by setPrices.
     */
    private var requiredCredits = 0
    private val analyticsTag = "Credit IAB"
    var skuId = ""
    var paymentId = ""
    /**
     * Backs flavor. When set, setPrices removes ".<variant>." from a sku before matching the
     * configured amounts. For example, with variant "x", "credits.x.1.1" becomes "credits.1.1" and
     * gets the small pack amount.
     */
    private var skuVariant: String? = null
    override var pendingAction: (() -> Unit)? = null
    override var reason = ""
    override var priceCurrency = ""
    /**
     * Read from the saved state in onCreate. onSkuDetailsLoaded keeps selectedProduct only while
     * it still equals this value.
     */
    private var savedSelection: String? = null
    private val skuList: List<String> = SupportContact.skus
    /**
     * Holds only the skus found in the loaded details, keyed by sku. A sku with no entry passes
     * null details to getFormattedPrice.
     */
    private val skuDetailsMap = LinkedHashMap<String, SkuDetails>()
    /**
     * Defaults to the second entry, so creditSkus needs at least two entries.
     */
    private var selectedProduct: String = creditSkus[1]
    private val paymentMethodSpinner: Spinner by bind(R.id.sPaymentMethod)
    val product1Button: View by bind(R.id.bProduct1)
    val product2Button: View by bind(R.id.bProduct2)
    val product3Button: View by bind(R.id.bProduct3)
    private val buyCreditButton: TextView by bind(R.id.bBuyCredit)
    val product1Frame: View by bind(R.id.flProduct1)
    val rootLayout: View by bind(R.id.llRoot)
    val buttonsLayout: View by bind(R.id.llButtons)
    val contentLayout: View by bind(R.id.llContent)
    private val descriptionView: TextView by bind(R.id.tvDescription)
    /**
     * Taken from the first frame's layout translationY in onCreate. Unselected frames animate to
     * this offset and the selected frame animates to 0.
     */
    private var hiddenOffset = 0f

    override val layoutId: Int
        get() = R.layout.activity_credit_packs

    override fun isActivityOnly(): Boolean = false

    override var fallbackBillingHelper: BillingHelper? = null

    override fun isGooglePayEnabled(): Boolean = false

    override var isSetupInProgress = false

    override lateinit var wrapper: StripePayment.PaymentSheetWrapper

    val toolbarColor: Int get() = primaryColor()

    override val statusBarColor: Int get() = primaryColor()

    override var purchasesToReplace: List<Purchase>? = null

    override val publishableKey2: String get() = ""

    override var flavor: String?
        get() = skuVariant
        set(value) { skuVariant = value }

    override val billingDetails: PaymentSheet.BillingDetails? get() = null

    override val shippingDetails: AddressDetails? get() = null

    override val logTag get() = analyticsTag

    override val analyticsParams: Map<String, String>? get() = null

    override val creditIds get() = skuList

    /**
     * The getter maps the spinner position to the enum ordinal, so the adapter must list the items
     * in enum order. The setter moves the spinner and reprices only inside the block it passes to
     * selectPaymentMethod.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[paymentMethodSpinner.selectedItemPosition]
        set(value) {
            selectPaymentMethod(value) {
                paymentMethodSpinner.setSelection(value.ordinal)
                setPrices(value)
            }
        }

    fun onLoadingChanged(loading: Boolean) {}

    override fun onPaymentCanceled() {}

    override fun onPaymentFailed() {}

    fun onPurchasePending() {}

    fun onPurchaseSucceeded() {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    fun onBackNavigation() {
        handleBackPressed()
    }

    override fun handleBackPressed(): Boolean {
        // Usage is refreshed on the way out. Returning false lets the default back handling continue.
        refreshUsage()
        return false
    }

    /**
     * When a variant is set, the pack click listeners are attached again before the shared loading
     * runs.
     */
    override fun loadProducts() {
        if (skuVariant != null) {
            setProductClickListeners()
        }

        super<CreditsIab>.loadProducts()
    }

    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // Fall back to the middle pack unless a selection was restored
        if (selectedProduct != savedSelection) {
            selectedProduct = creditSkus[1]
        }

        // A sku missing from the details is logged and skipped rather than thrown. Details for
        // skus outside creditSkus are ignored.
        for (sku in creditSkus) {
            val skuDetails = details.firstOrNull { it.sku == sku }

            if (skuDetails != null) {
                skuDetailsMap[sku] = skuDetails
            } else {
                logException(Exception("Could not find IAB details of $sku"))
            }
        }

        val method = paymentMethod

        // Prices are applied here only for Google. For other methods they are left to the
        // paymentMethod setter.
        if (method == PaymentMethod.GOOGLE) {
            setPrices(method)
        }
    }

    /**
     * Looks up selectedProduct with the flavor applied first, then falls back to the plain sku.
     */
    override fun getSkuDetails(product: String): SkuDetails? =
        skuDetailsMap[selectedProduct.withFlavor(flavor)] ?: skuDetailsMap[selectedProduct]

    /**
     * Works out each pack's credit count and price, then hides any pack that cannot cover
     * requiredCredits, except the last one. For example, with requiredCredits 10 and a small pack
     * of 5, the first frame becomes invisible. If that pack was selected, the selection moves to
     * the second pack.
     */
    override fun setPrices(paymentMethod: PaymentMethod) {
        for ((i, sku) in creditSkus.withIndex()) {
            val details = skuDetailsMap[sku]

            // Store amounts are used for Google Play, otherwise the configured pack sizes
            val credits = (if (paymentMethod == PaymentMethod.GOOGLE && details != null) details.title?.parseIntOrNull() else null) ?:
                (skuVariant?.let { sku.replace(".$it.", ".") } ?: sku).let {
                    // Stored default preferences override the AppConfig limits. Any sku other than
                    // the first two names gets the large amount.
                    when (it) {
                        "credits.1.1" -> getDefault().getInt("smallCreditPackAmount", AppConfig.smallLimit)
                        "credits.2.1" -> getDefault().getInt("mediumCreditPackAmount", AppConfig.mediumLimit)
                        else -> getDefault().getInt("largeCreditPackAmount", AppConfig.largeLimit)
                    }
                }

            // Stays null for a hidden pack, so the buy button shows the placeholder.
            val priceFormatted =
                if (credits < requiredCredits && i < creditSkus.lastIndex) {
                    findViewById<View>(getResourceId("flProduct${i + 1}", "id")).visibility = View.INVISIBLE

                    if (sku == selectedProduct)
                        // The loop reaches index i + 1 next, so the new selection gets its button
                        // text in the same pass. A chain of packs that are too small pushes the
                        // selection up to the last pack.
                        selectedProduct = creditSkus[i + 1]

                    null
                } else {
                    val priceFormatted = getFormattedPrice(sku, skuDetailsMap[sku], paymentMethod)

                    (findViewById<View>(getResourceId("tvProduct${i + 1}", "id")) as TextView).run {
                        text = getQuantityStringWithArgs(
                            R.plurals.p_credits,
                            credits,
                        )
                    }

                    (findViewById<View>(getResourceId("tvProduct${i + 1}Price", "id")) as TextView).run {
                        text = priceFormatted
                    }

                    priceFormatted
                }

            // Only the selected pack writes the button text. A missing price shows "?" plus the
            // locale decimal separator plus "??", for example "?.??".
            if (sku == selectedProduct) {
                buyCreditButton?.text = getStringWithArgs(R.string.buy_for_s,
                    priceFormatted ?: ("?${decimalFormatSymbols.decimalSeparator}??")
                )
            }
        }
    }

    /**
     * Registers the spinner and buttons with the creditPacks handles, then pads the app bar, root,
     * buttons and content for window insets.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setupPaymentViews()

        creditPacks.dropDown.paymentMethod.set(paymentMethodSpinner)
        creditPacks.button.credits5.set(product1Button)
        creditPacks.button.credits10.set(product2Button)
        creditPacks.button.credits30.set(product3Button)
        creditPacks.button.buy.set(buyCreditButton)

        appBar?.applyVerticalInsetPadding(true)

        rootLayout.setOnApplyWindowInsets {
            applyBottomPadding(it.systemWindowInsetBottom)
        }

        buttonsLayout.setupWindowInsets(true, false)
        contentLayout.setupWindowInsets(true, false)
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<ToolbarActivity>.onCreate(savedInstanceState)
        // Falls back to "Unknown" when the caller gives no reason.
        reason = intent.getStringExtra("argReason") ?: "Unknown"
        savedSelection = savedInstanceState?.getString("savedSelection")

        setTitle(R.string.buy_credits)

        requiredCredits = intent.getIntExtra("argRequiredCredit", requiredCredits)
        // Must be read before updateSelectionViews animates the frames, while the first frame
        // still has its layout offset.
        hiddenOffset = product1Frame.translationY
        // A restored selection takes priority over the default middle pack.
        selectedProduct = savedSelection ?: selectedProduct

        descriptionView.text = getStringRes(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).fromHtml()

        setProductClickListeners()

        // The adapter order must match PaymentMethod's ordinals, because the paymentMethod getter
        // indexes the enum by position.
        paymentMethodSpinner.adapter = Iab.PaymentMethodAdapter(this)
        paymentMethodSpinner.onItemSelectedListener = this

        // Reads selectedProduct at click time, so it buys whatever was selected last.
        buyCreditButton.setOnClickListener { onPurchaseRequested(selectedProduct) }

        setUpIab()
        updateSelectionViews()

        // Tracking and the seen flag run only on first creation, not when the activity is
        // recreated.
        if (savedInstanceState == null) {
            trackScreen("credit packs")
            userPrefs().setBoolean("prefsKeySeenCreditPacksScreen", true)
        }
    }

    /**
     * Pack i needs a matching view with id bProduct<i + 1>. Each click changes the selection and
     * the button text but does not rerun setPrices.
     */
    fun setProductClickListeners() {
        for ((i, sku) in creditSkus.withIndex()) {
            findViewById<View>(getResourceId("bProduct${i + 1}", "id")).setOnClickListener {
                selectedProduct = sku

                // The price here is for the payment method in use, like setPrices.
                buyCreditButton?.text = getStringWithArgs(R.string.buy_for_s,
                    getFormattedPrice(selectedProduct, skuDetailsMap[selectedProduct], paymentMethod) ?:
                        ("?${decimalFormatSymbols.decimalSeparator}??")
                )

                updateSelectionViews()
            }
        }
    }

    /**
     * Moves the selected frame to offset 0 and fades in its selection view. Every other frame goes
     * to hiddenOffset and its selection view fades out.
     */
    fun updateSelectionViews() {
        val duration = getIntegerRes(android.R.integer.config_shortAnimTime)

        for (i in creditSkus.indices) {
            val sku = creditSkus[i]

            findViewById<View>(getResourceId("flProduct${i + 1}", "id")).animate()
                .translationY(if (sku == selectedProduct) 0f else hiddenOffset)
                .setDuration(duration.toLong())

            val selectionView = findViewById<View>(getResourceId("vProduct${i + 1}Selection", "id"))

            if (sku == selectedProduct)
                selectionView.animateFadeIn(duration)
            else
                selectionView.animateFadeOut(duration, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)
        // Remembered so the selection survives recreation
        savedSelection = selectedProduct
        outState.putString("savedSelection", selectedProduct)
    }

    override fun onDestroy() {
        // Teardown runs in reverse order to creation: billing first, then the activity.
        fallbackBillingHelper?.release()
        super<ToolbarActivity>.onDestroy()
    }
}
