/*
 * Shows a timed credit-pack offer and lets the user buy the discounted pack or skip it. The offer
 * comes from a JSON extra on the launching intent, and a fresh launch that is not a redirect
 * closes at once if the offer is not eligible. The CreditsIab interface drives payment: the
 * spinner picks a PaymentMethod, and SKU details that arrive later feed setPrices. A main-thread
 * handler runs a countdown once a second until the user reacts or the activity is destroyed; it
 * may skip the offer when time runs out. The counter and the reacted flag survive recreation
 * through the saved-state bundle, and usage prefs record that the offer is showing, that it was
 * skipped and how often it repeated.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.formatCountdown
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.ProductKeys
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.refreshUsage
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.applyVerticalInsetPadding
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.editor
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.readInt
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.util.error
import com.dorderio.core.util.firstInt
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Uses the ToolbarActivity lifecycle together with the CreditsIab payment flow, and listens to its
 * own payment-method spinner.
 */
class CreditOfferActivity : ToolbarActivity(), CreditsIab, ProductKeys, AdapterView.OnItemSelectedListener {

    val counterView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvCounter) }
    val paymentMethodSpinner: Spinner by lazy(LazyThreadSafetyMode.NONE) { findViewById<Spinner>(R.id.sPaymentMethod) }
    val buyButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bBuyCredit) }
    private val skipButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bSkip) }
    val offerHeadlineView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvOfferHeadline) }
    private val descriptionView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }
    val priceFullView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceFull) }
    val priceDiscountedView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceDiscounted) }
    val saveView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvSave) }
    private val bottomHalfLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llBottomHalf) }

    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    override var fallbackBillingHelper: BillingHelper? = null
    /**
     * Analytics label for where the offer came from: it starts as the launch reason and gets the
     * repeat count appended in onCreate.
     */
    var offerSource: String = ""
    var offerShown: Boolean = false
    override var purchasesToReplace: List<Purchase>? = null
    var pendingOrderId: String? = null
    override var pendingAction: (() -> Unit)? = null
    var employeeId: String = ""
    override val logTag: String = "Credit offer IAB"
    override var reason: String = ""
    override var flavor: String? = null
    override var priceCurrency: String = ""
    override var isSetupInProgress: Boolean = false
    override val publishableKey2: String get() = ""
    /**
     * getSkuDetails treats the first id like creditSkus.first() and returns the primary details
     * for it.
     */
    override val creditIds: List<String> = listOf("credits.3.full.1", "credits.3.discount.1")

    /**
     * Primary holds the full-price pack, matched by creditSkus.first(); secondary holds the
     * discounted pack, matched by creditSkus.last(). Both stay null until onSkuDetailsLoaded finds
     * a matching sku.
     */
    private var primarySkuDetails: SkuDetails? = null
    private var secondarySkuDetails: SkuDetails? = null
    private lateinit var limitedOffer: LimitedOffer
    /**
     * Set by buy, by skip and by the ineligible early finish; once true the countdown stops
     * rescheduling. It is kept in the saved-state bundle.
     */
    private var reacted: Boolean = false
    /**
     * Seconds left on the offer, restored from the bundle after recreation.
     */
    private var counter: Int = 120
    private lateinit var mainThreadHandler: Handler

    // Counts the offer down once per second; when time runs out the offer may lapse by skipping it
    private val countdownTask = object : Runnable {
        override fun run() {
            // The counter drops before it is shown, so starting from 120 the first tick displays
            // 119 seconds.
            counter -= 1
            counterView.text = formatCountdown(TimeUnit.SECONDS.toMillis(counter.toLong()), TimeUnit.MINUTES.toMillis(1L))
            // Nothing removes this task from the handler, so this check is what ends the loop
            // after destruction or a user reaction.
            if (!isDestroyed && !reacted) {
                if (counter > 0) {
                    mainThreadHandler.postDelayed(this, 1000L)
                } else if (!isSetupInProgress) {
                    Analytics.track("Timed credit offer lapsed", mapOf("reason" to offerSource))
                    // The offer closes itself only when push data has pricing.lapse_offers set to
                    // true; otherwise the screen stays open with the counter at zero.
                    if (Dorderio.pushData?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true) {
                        skipButton.callOnClick()
                    }
                }
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.activity_credit_offer

    val isSubscription: Boolean
        get() = false

    val hasFreeTrial: Boolean
        get() = false

    val promoCode: String
        get() = ""

    override val analyticsParams: Map<String, String>?
        get() = null

    override val billingDetails: PaymentSheet.BillingDetails?
        get() = null

    override val shippingDetails: AddressDetails?
        get() = null

    /**
     * The getter maps the spinner position to the enum by ordinal, so the adapter order must match
     * PaymentMethod.values(). The setter goes through selectPaymentMethod, and that call decides
     * whether the spinner and prices get updated.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[paymentMethodSpinner.selectedItemPosition]
        set(value) {
            selectPaymentMethod(value) {
                paymentMethodSpinner.setSelection(value.ordinal)
                setPrices(value)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        var offer: LimitedOffer? = null
        val extras = intent.extras
        if (extras != null) {
            val typeToken = object : TypeToken<LimitedOffer>() {}
            val json = extras.getString("OFFER")
            if (json != null) {
                val type = typeToken.type
                // A CancellationException is rethrown, and any other parse error becomes a failed
                // Result.
                var result: Result<Any?> = try {
                    Result.success(gson.fromJson<Any?>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    val message = failure.message
                    // Only a JsonSyntaxException whose message mentions a duplicate key gets a
                    // retry: the JSON is parsed into an untyped value, serialised again and parsed
                    // with defaultGson into the offer type.
                    if (failure is JsonSyntaxException && message != null && message.contains("duplicate key")) {
                        Dorderio.reportWarningWithThrowable("Duplicate JSON key, falling back to remove duplicates and retry", failure)
                        result = try {
                            val raw = gson.fromJson<Any?>(json, object : TypeToken<Any>() {}.type)
                            Result.success(if (raw != null) defaultGson.fromJson<Any?>(toJson(raw), type) else null)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        val retryFailure = result.exceptionOrNull()
                        if (retryFailure != null) {
                            // A failed retry is reported and the result falls back to null.
                            error(Exception("Extra $type cannot be deserialized from $json", retryFailure))
                            result = Result.success(null)
                        }
                    } else {
                        // Any other parse failure is reported and also gives null.
                        error(Exception("Extra $type cannot be deserialized from $json", failure))
                        result = Result.success(null)
                    }
                }
                offer = result.getOrNull() as LimitedOffer?
            }
        }
        // If the extra is missing or cannot be parsed, a default credits offer with an empty value
        // and 0L is used.
        limitedOffer = offer ?: LimitedOffer("credits", "", 0L)

        // On recreation the countdown goes on from where it was. Only the first creation marks the
        // credit packs screen as seen.
        if (savedInstanceState != null) {
            counter = savedInstanceState.getInt(KEY_COUNTER)
            reacted = savedInstanceState.getBoolean(KEY_REACTED)
        } else {
            putBoolean(usagePrefs(), "prefsKeySeenCreditPacksScreen", true)
        }

        mainThreadHandler = Handler(Looper.getMainLooper())
        // ToolbarActivity's onCreate goes first so the layout exists before billing setup.
        super<ToolbarActivity>.onCreate(savedInstanceState)
        // Both reason and offerSource come from argReason, which defaults to "Unknown".
        reason = (intent.getStringExtra("argReason") ?: "Unknown").also { offerSource = it }

        // For example, reason "Settings" with a stored repeat of 2 gives offerSource "Settings 2".
        val repeat = readInt(usagePrefs(), "prefsKeyLimitedOfferRepeat")
        if (repeat > 0) {
            offerSource = "$offerSource $repeat"
        }

        // Screen and offer-shown analytics fire only on first creation, not after rotation.
        if (savedInstanceState == null) {
            trackScreen("credit packs")
            Analytics.logOfferShown("credits", offerSource)
        }

        // Only fresh launches that are not redirects are checked for eligibility. finish() here
        // also records a skip and raises the repeat count, and reacted stops any countdown tick
        // from posting again.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null
            && !limitedOffer.isEligible("credits")
        ) {
            finish()
            reacted = true
            return
        }

        // Marks that a discount is on offer; onPause clears it again.
        putBoolean(usagePrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        setupPaymentViews()
        creditPacks.dropDown.paymentMethod.set(paymentMethodSpinner)
        creditPacks.button.buy.set(buyButton)
        appBarLayout?.let { applyVerticalInsetPadding(it, true) }
        bottomHalfLayout.applyWindowInsets(true)
        // Shows the remaining time before the first tick runs a second later.
        counterView.text = formatCountdown(TimeUnit.SECONDS.toMillis(counter.toLong()), TimeUnit.MINUTES.toMillis(1L))
        paymentMethodSpinner.adapter = Iab.PaymentMethodAdapter(this)
        paymentMethodSpinner.onItemSelectedListener = this
        // Buying always requests the discounted SKU, creditSkus.last().
        buyButton.setOnClickListener {
            reacted = true
            onPurchaseRequested(creditSkus.last())
        }
        skipButton.setOnClickListener {
            reacted = true
            finish()
        }

        // Optional server wording gives string resource names for the button and the headline. Any
        // failure is only logged, so the layout's default texts stay.
        Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { wording ->
            try {
                wording.getStringOrNull("cta_credits")?.let {
                    setTextRes(buyButton, it.getResourceId("string"))
                }
                wording.getStringOrNull("title_credits")?.let {
                    setTextRes(offerHeadlineView, it.getResourceId("string"))
                }
            } catch (t: Throwable) {
                if (t is CancellationException) {
                    throw t
                }
                logThrowable(6, t)
            }
        }

        // The countdown is not restarted when a restored state says the user already reacted.
        setUpIab()
        if (!reacted) {
            mainThreadHandler.postDelayed(countdownTask, 1000L)
        }
    }

    /**
     * A sku with no match leaves its details null. Only Google prices depend on these details, so
     * prices refresh here only when Google is selected.
     */
    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        primarySkuDetails = details.firstOrNull { it.sku == creditSkus.first() }
        secondarySkuDetails = details.firstOrNull { it.sku == creditSkus.last() }
        val paymentMethod = paymentMethod
        if (paymentMethod == PaymentMethod.GOOGLE) {
            setPrices(paymentMethod)
        }
    }

    /**
     * Both amounts and both formatted prices use the same payment method. The full pack uses the
     * primary SKU and the discounted pack the secondary.
     */
    override fun setPrices(paymentMethod: PaymentMethod) {
        val fullAmount = computePriceAmount(creditSkus.first(), primarySkuDetails, paymentMethod)
        val discountedAmount = computePriceAmount(creditSkus.last(), secondarySkuDetails, paymentMethod)
        val fullPrice = getFormattedPrice(creditSkus.first(), primarySkuDetails, paymentMethod)
        val discountedPrice = getFormattedPrice(creditSkus.last(), secondarySkuDetails, paymentMethod)
        // With Google, the credit count is the first integer that firstInt finds in the discounted
        // SKU's title. Otherwise, or when none is found, it is read from the default prefs, and
        // then from the AppConfig constant.
        val skuAmount = if (paymentMethod == PaymentMethod.GOOGLE) secondarySkuDetails?.title?.let { firstInt(it) } else null
        val amount = skuAmount ?: getDefault().getInt("largeCreditPackAmount", AppConfig.DEFAULT_LARGE_CREDIT_PACK_AMOUNT)
        descriptionView.text = getStringRes(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).fromHtml()
        priceFullView.text = fullPrice
        // A null discounted price clears the text instead of leaving an old value.
        priceDiscountedView.text = discountedPrice?.let {
            getQuantityStringWithArgs(R.plurals.p_s2_for_d1_credits, amount, it)
        }
        // The saving shows only once both amounts are known.
        saveView.text = if (discountedAmount != null && fullAmount != null) getStringWithArgs(R.string.save_d, Iab.SavingsCalculator.calculate(discountedAmount, fullAmount)) else null
    }

    /**
     * Every product other than the first credit SKU or the first credit id maps to the discounted
     * details.
     */
    override fun getSkuDetails(product: String): SkuDetails? =
        if (product != creditSkus.first() && product != creditIds.first()) secondarySkuDetails else primarySkuDetails

    /**
     * Refreshes usage, then reloads the products, which leads back to onSkuDetailsLoaded and the
     * price update.
     */
    fun refresh() {
        refreshUsage()
        checkCredits()
        loadProducts()
    }

    fun checkCredits(): Boolean {
        refreshUsage()
        return false
    }

    fun onVerificationStateChanged(inProgress: Boolean) {}

    fun onBillingReady() {}

    override fun onPaymentCanceled() {}

    fun onPurchaseSucceeded() {}

    fun onPurchasePending() {}

    /**
     * Spinner selection is passed to the CreditsIab default implementation, which is named
     * explicitly because there are several supertypes.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
        super<CreditsIab>.onItemSelected(parent, view, position, id)

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onStart() {
        super<ToolbarActivity>.onStart()
        // onStart and onResume set the discount flag again only for redirects or eligible offers,
        // and onPause clears it. So the flag is true only while an eligible screen is in front.
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) != true && !limitedOffer.isEligible("credits")) {
            return
        }
        putBoolean(usagePrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super.onResume()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) != true && !limitedOffer.isEligible("credits")) {
            return
        }
        putBoolean(usagePrefs(), "prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        putBoolean(usagePrefs(), "prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The counter and the reacted flag are saved so that onCreate can restore them.
        super<ToolbarActivity>.onSaveInstanceState(outState)
        outState.putInt(KEY_COUNTER, counter)
        outState.putBoolean(KEY_REACTED, reacted)
    }

    override fun onDestroy() {
        // Billing is torn down before the activity itself.
        fallbackBillingHelper?.release()
        super<ToolbarActivity>.onDestroy()
    }

    override fun finish() {
        // Skip, lapse and the ineligible early exit all pass through here. Each one marks the
        // offer as skipped, stores the time and raises the repeat count, for example from 1 to 2,
        // so the next launch labels the offer with " 2".
        usagePrefs().editor().putBoolean("prefsKeySkippedCreditsOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", readInt(usagePrefs(), "prefsKeyLimitedOfferRepeat") + 1)
            .apply()
        super.finish()
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onCreate.
         */
        const val KEY_COUNTER = "COUNTER"
        const val KEY_REACTED = "REACTED"
    }
}
