/*
 * Shared purchase logic for screens, whether fragments or activities, that sell products through
 * Google Play billing, with card payment through StripePayment as the fallback. The host's
 * lifecycle drives it: onCreate reads the reason and the purchases to replace, onStart connects
 * the BillingHelper through setup, and onDestroy releases it. A purchase starts in startPurchase,
 * which records the SKU in purchasingSkus and launches the billing flow. It then reaches
 * onPurchasesUpdated, which matches the result to that SKU and either hands the purchase to
 * validateIabReceiptOnServer and then validateOnServer, or shows an error. The inProgress flag and
 * the single pendingAction callback are shared across these steps, and many exit paths end in
 * dismissProgressAndUnlockOrientation to clear the progress dialog and the orientation lock. Price
 * helpers (micros, currency stripping, discount percentages), the payment method picker's adapter
 * and the SKU flavor helpers complete the file.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.settings
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.businesscards.R
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.drawable
import com.dorderio.core.base.fallbackGson
import com.dorderio.core.base.formatString
import com.dorderio.core.base.gson
import com.dorderio.core.base.runAfter
import com.dorderio.core.base.string
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.display
import com.dorderio.core.util.hashed
import com.dorderio.core.util.inflate
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.lockOrientation
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logName
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.okButton
import com.dorderio.core.util.showWithTestKeys
import com.dorderio.core.util.tinted
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.unlockOrientation
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.qonversion.android.sdk.Qonversion
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Implemented by the purchase screen itself: the abstract properties below are the state each
 * screen stores, and the default methods read and write that state around the billing helper,
 * analytics and dialogs.
 */
interface Iab : StripePayment, PurchasesUpdatedListener {

    companion object {
        /**
         * Key under which the purchases to replace travel as JSON in fragment arguments, intent
         * extras and saved instance state.
         */
        const val PURCHASES_TO_REPLACE_FIELD = "PURCHASES_TO_REPLACE"
        /**
         * Billing prices come in micros, so dividing by this gives whole units: 4990000 micros is
         * 4.99.
         */
        const val MICROS_PER_UNIT = 1E06

        /**
         * Built with an empty pattern and the symbols from decimalFormatSymbols(), and shared by
         * every formatPrice call.
         */
        val priceFormat: DecimalFormat = DecimalFormat("", decimalFormatSymbols())

        /**
         * Matches one run of digits; it is compiled once, on first use by stripCurrency.
         */
        private val digitPattern: Pattern by lazy { Pattern.compile("\\d+") }

        /**
         * The result is trimmed so replacePrice can splice it into a store price string without
         * stray whitespace.
         */
        fun formatPrice(value: Double): String = priceFormat.format(value).trim()

        /**
         * Percent saved per credit: one minus the ratio of the first pack's per-credit price to
         * the second's. For 10 credits at 4.0 and 20 credits at 10.0, the per-credit prices are
         * 0.4 and 0.5, so (1 - 0.8) * 100 = 20. The result is negative when the first pack costs
         * more per credit. Zero credit counts give infinite or NaN ratios, and roundToInt throws
         * on NaN.
         */
        fun calculateSavingsPercent(
            smallerAmountCredits: Int,
            largerAmountCredits: Int,
            smallerAmount: Double,
            largerAmount: Double
        ): Int = ((1 - smallerAmount / smallerAmountCredits / (largerAmount / largerAmountCredits)) * 100).roundToInt()

        /**
         * Percent by which the first price is below the second: 7.5 against 10.0 gives (1 - 0.75)
         * * 100 = 25. A larger first price gives a negative percent, and a zero second price gives
         * an infinite or NaN ratio.
         */
        fun calculateDiscountPercent(smallerAmount: Double, largerAmount: Double): Int =
            ((1 - smallerAmount / largerAmount) * 100).roundToInt()

        /** [calculateDiscountPercent] under the names the upgrade and credit screens use. */
        fun discountPercent(smallerAmount: Double, largerAmount: Double): Int = calculateDiscountPercent(smallerAmount, largerAmount)

        /**
         * Same computation as calculateDiscountPercent on two totals; unlike
         * calculateSavingsPercent, it does not divide by credit counts.
         */
        fun savingsPercent(smallerAmount: Double, largerAmount: Double): Int = calculateDiscountPercent(smallerAmount, largerAmount)

        fun getDiscount(smallerAmount: Double, largerAmount: Double): Int = calculateDiscountPercent(smallerAmount, largerAmount)

        fun calculateSaving(smallerAmount: Double, largerAmount: Double): Int = calculateDiscountPercent(smallerAmount, largerAmount)
    }

    /** [calculateDiscountPercent] as the credit offer screen calls it. */
    object SavingsCalculator {
        /**
         * Delegates to the companion's calculateDiscountPercent, so each of these names gives the
         * same number for the same two prices.
         */
        fun calculate(smallerAmount: Double, largerAmount: Double): Int = calculateDiscountPercent(smallerAmount, largerAmount)
    }

    /**
     * Existing purchases that the next purchase flow replaces. The first entry is handed to
     * launchPurchaseFlow, and onPurchasesUpdated drops the first entry before relaunching after
     * certain failures. onCreate restores it and onSaveInstanceState writes it.
     */
    var purchasesToReplace: MutableList<Purchase>?

    var pendingAction: (() -> Unit)?

    var flavor: String?

    var priceCurrency: String

    /**
     * Set while billing setup or purchase verification runs. setup, onSetupResult and
     * setVerificationInProgress read and write it under synchronized(this). A true value makes
     * setup only show progress instead of connecting again.
     */
    var inProgress: Boolean

    /** The products whose purchase flow is running, so onPurchasesUpdated can match its result. */
    var purchasingSkus: Set<String>

    /**
     * Cache for the helper built by the billingHelper getter. It stays null until first use and is
     * bypassed while delegating to an Iab activity.
     */
    var localBillingHelper: BillingHelper?

    /** Screens that sell the same products to every account leave out the account's flavor. */
    val skipFlavorCheck: Boolean get() = false

    /**
     * Analytics reason for opening this screen, taken in onCreate from the argReason argument or
     * extra.
     */
    var reason: String

    /**
     * Current payment method. GOOGLE makes setup connect to billing, and its analyticsName also
     * serves as flow.
     */
    var paymentMethod: PaymentMethod

    /**
     * Null when this Iab is an activity, so the fragment-only paths (arguments, view lookup,
     * attach checks) are skipped and the paymentActivity fallbacks apply.
     */
    private val fragment: Fragment? get() = this as? Fragment

    /**
     * Used for progress dialogs and for the visibility check in setVerificationInProgress; null
     * for activities and for fragments that are not ScreenFragments.
     */
    private val screenFragment: ScreenFragment? get() = this as? ScreenFragment

    /** When hosted inside an activity that is itself an [Iab], that activity's billing helper is shared. */
    val billingHelper: BillingHelper
        get() = (if (delegatesToActivity()) (paymentActivity as? Iab)?.billingHelper else null) ?: run {
            // Created on first access and kept in localBillingHelper, so later accesses, including
            // the one in releaseBilling, reach the same instance.
            if (localBillingHelper == null) {
                localBillingHelper = BillingHelper()
            }
            localBillingHelper!!
        }

    /**
     * Prefix for debug messages: the fragment's logName, else the activity's class name.
     */
    val logTag: String
        get() = "${(this as? Fragment)?.logName ?: paymentActivity?.javaClass?.simpleName} IAB"

    override val flow: String get() = paymentMethod.analyticsName

    /**
     * Screens override this to add analytics parameters; null adds none, and
     * trackSuccessfulPurchase then starts from an empty map.
     */
    val analyticsExtras: Map<String, String>? get() = null

    override val billingDetails: PaymentSheet.BillingDetails? get() = null

    override val shippingDetails: AddressDetails? get() = null

    /**
     * Looks in the fragment's view first, then in the activity, so either host can carry the
     * picker with id sPaymentMethod.
     */
    val paymentMethodView: View?
        get() = fragment?.view?.findViewById<View>(R.id.sPaymentMethod)
            ?: paymentActivity?.findViewById(R.id.sPaymentMethod)

    /** Falls back to USD prices when none are available in the current currency. */
    val Map<String, Double>?.price: Double?
        get() {
            // Reads the price for priceCurrency. On a miss, priceCurrency itself is switched to
            // USD, so later lookups use USD too. Example: {"EUR": 4.99} with priceCurrency "GBP"
            // yields null and leaves priceCurrency at "USD"; a null map also switches the
            // currency.
            if (this != null) {
                get(priceCurrency)?.let { return it }
            }
            priceCurrency = "USD"
            return this?.get("USD")
        }

    /**
     * Overridden to true when progress dialogs and the billing helper should come from the hosting
     * activity instead of this fragment.
     */
    fun delegatesToActivity(): Boolean = false

    /**
     * Always returns false after falling back from Google Play billing to card payment.
     */
    fun fallBackFromGooglePlay(): Boolean {
        fallBackToCardPayment()
        return false
    }

    /**
     * Default reaction to missing Google Play: switch to card payment.
     */
    fun onGooglePlayUnavailable() {
        fallBackFromGooglePlay()
    }

    /**
     * Reads the launch inputs, runs the StripePayment setup, then selects the current method in
     * the picker.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        // Fragment arguments win over the activity intent, and "Unknown" keeps analytics from
        // getting a null reason.
        reason = fragment?.arguments?.getString("argReason")
            ?: paymentActivity?.intent?.getStringExtra("argReason")
            ?: "Unknown"
        // Sources are tried in order: fragment arguments, then intent extras, then the saved
        // state. The first source that holds the key and parses to a non-null list wins, so a
        // malformed argument falls through to the next source.
        purchasesToReplace = fragment?.arguments?.getString(PURCHASES_TO_REPLACE_FIELD)?.let { parsePurchasesToReplace(it) }
            ?: paymentActivity?.intent?.extras?.getString(PURCHASES_TO_REPLACE_FIELD)?.let { parsePurchasesToReplace(it) }
            ?: savedInstanceState?.getString(PURCHASES_TO_REPLACE_FIELD)?.let { parsePurchasesToReplace(it) }
        // Calls the onCreate of StripePayment, the interface this one extends.
        super.onCreate()
        updatePaymentViews()
    }

    /**
     * Returns the list, or null after logging when the JSON can't be read. Coroutine cancellation
     * is rethrown rather than treated as a parse error.
     */
    private fun parsePurchasesToReplace(json: String): MutableList<Purchase>? {
        val type = object : TypeToken<List<Purchase>>() {}.type
        // The try block returns on success, so error holds a throwable only when parsing failed.
        val error = try {
            return gson.fromJson<MutableList<Purchase>>(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t
        }
        // Only a syntax error whose message mentions a duplicate key gets a second attempt; any
        // other failure is logged and yields null.
        if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
            Dorderio.reportWarningWithThrowable("Duplicate JSON key, falling back to remove duplicates and retry", error)
            try {
                // Parsing into a generic object drops duplicate keys before the typed parse is retried
                return gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                    // The retried typed parse runs through fallbackGson on the re-serialized
                    // generic tree.
                    fallbackGson.fromJson<MutableList<Purchase>>(it.toJsonString(), type)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logException(Exception("Extra $type cannot be deserialized from $json", t))
            }
        } else {
            logException(Exception("Extra $type cannot be deserialized from $json", error))
        }
        return null
    }

    fun onStart() {
        // Connects billing each time the screen starts. When a connection is already running or
        // ready, setup does nothing beyond a log.
        setup()
    }

    /**
     * Saves the list so a recreated screen gets it back through the third fallback in onCreate.
     * Removing the key keeps a list from an earlier save out of the bundle.
     */
    fun onSaveInstanceState(outState: Bundle) {
        if (purchasesToReplace != null) {
            val json = gson.toJson(purchasesToReplace!!, object : TypeToken<List<Purchase>>() {}.type)
            outState.putString(PURCHASES_TO_REPLACE_FIELD, json)
        } else {
            outState.remove(PURCHASES_TO_REPLACE_FIELD)
        }
    }

    fun onDestroyView() {
        // Undoes the orientation lock that showProgressAndLockOrientation took, when the view goes
        // away.
        paymentActivity?.unlockOrientation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Billing is released after StripePayment's own cleanup.
        releaseBilling()
    }

    /**
     * Besides releasing the helper, clears the pending action and the progress flag, so a later
     * setup starts from scratch instead of treating one as still running.
     */
    private fun releaseBilling() {
        billingHelper.release()
        pendingAction = null
        inProgress = false
    }

    /**
     * In this file, showFeedbackForm calls it when the support form opens; the default does
     * nothing.
     */
    fun onLeave(temporarily: Boolean = false) {}

    fun onSetupFinished() {}

    fun onPricesChanged() {}

    /**
     * Called after setup succeeds and when a product turns out to be owned. The default does
     * nothing, so screens override it to reload purchases.
     */
    fun refreshPurchases() {}

    /** Shows the payment method in use in the payment method picker. */
    fun updatePaymentViews() {
        // Nothing happens when the picker view is missing, is not an AdapterView, or has no
        // adapter yet.
        val picker = paymentMethodView as? AdapterView<*> ?: return
        val adapter = picker.adapter ?: return
        (0 until adapter.count).firstOrNull { adapter.getItem(it) == paymentMethod }?.let { picker.setSelection(it) }
    }

    /**
     * Switches to card before hiding, so the hidden picker's method is card.
     */
    fun hidePaymentMethodPicker() {
        fallBackToCardPayment()
        paymentMethodView?.visibility = View.GONE
    }

    fun onSkuDetailsLoaded(details: List<SkuDetails>)

    fun skuDetails(product: String): SkuDetails?

    fun purchase(product: String)

    /**
     * Called from onSetupResult when billing setup fails while a product purchase was requested
     * through setup's purchasingProduct.
     */
    fun onSetupFailure(product: String, retrying: Boolean = false)

    fun setPrices(paymentMethod: PaymentMethod = this.paymentMethod)

    /**
     * onPurchasesUpdated calls it with justPurchased true after a successful flow, and with the
     * default false for a product that is already owned.
     */
    fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean = false)

    /**
     * Every change resets priceCurrency to USD, so prices are looked up in USD until something
     * sets the currency again; andDo runs right after.
     */
    fun changePaymentMethod(paymentMethod: PaymentMethod, andDo: (() -> Unit)?) {
        this.paymentMethod = paymentMethod
        priceCurrency = "USD"
        andDo?.invoke()
    }

    fun fallBackToCardPayment(andDo: (() -> Unit)? = null) {
        changePaymentMethod(PaymentMethod.CARD, andDo)
    }

    /**
     * Adds the current flavor to this SKU; a null or empty flavor leaves it as is.
     */
    fun String.tracked(): String = withFlavor(flavor)

    /**
     * Keeps the span from the start of the first digit run to the end of the last one, so
     * separators between digits stay: "US$ 1,234.56" gives "1,234.56" and "12,99 €" gives "12,99".
     * A string with no digit is logged and returned whole.
     */
    fun stripCurrency(price: String): String {
        val matcher = digitPattern.matcher(price)
        return if (matcher.find()) {
            val start = matcher.start()
            var end = matcher.end()
            while (matcher.find()) {
                end = matcher.end()
            }
            price.substring(start, end)
        } else {
            logException(Exception("Currency could not be stripped for $price"))
            price
        }
    }

    /**
     * Swaps the numeric part of a store price string for a formatted new amount and keeps the
     * currency text around it; replace() changes every occurrence of that span. Null input gives
     * null.
     */
    fun replacePrice(source: String?, replacement: Double): String? =
        source?.replace(stripCurrency(source), formatPrice(replacement))

    /**
     * Sends the event "Present <what>" with the screen's reason.
     */
    fun trackPresent(what: String) {
        Analytics.track("Present $what", mapOf("reason" to reason))
    }

    /**
     * Uses the introductory price only when there is one and it lasts at least one cycle; a null
     * cycle count counts as zero. Example: an intro price of 990000 micros for 1 cycle gives 0.99;
     * otherwise the regular price is used.
     */
    private fun SkuDetails.priceInUnits(): Double =
        (if (introductoryPriceAmountMicros > 0L && (introductoryPeriodCycles() ?: 0) > 0) introductoryPriceAmountMicros
        else priceAmountMicros) / MICROS_PER_UNIT

    /**
     * The event is dropped silently unless product, price and currency are all known.
     */
    private fun reportPurchaseResult(success: Boolean, product: String?, price: Double?, currency: String?) {
        if (product != null && price != null && currency != null) {
            Analytics.logPurchase(success, flow, product, price, currency, reason, paymentMethod.analyticsName, analyticsExtras)
        }
    }

    /**
     * A null productDetails leaves price, currency and sku null, so nothing gets logged.
     */
    fun trackPurchase(success: Boolean, productDetails: SkuDetails?) {
        val price = productDetails?.priceInUnits()
        val currency = productDetails?.priceCurrencyCode
        reportPurchaseResult(success, productDetails?.sku, price, currency)
    }

    /**
     * The FacebookPurchaseLogger event gets a copy of the extras with flow and reason added. It is
     * skipped without productDetails, while the analytics call above still runs and drops the
     * event.
     */
    fun trackSuccessfulPurchase(purchase: Purchase, productDetails: SkuDetails?) {
        trackPurchase(true, productDetails)
        if (productDetails != null) {
            val extras = analyticsExtras?.toMutableMap() ?: mutableMapOf()
            extras["flow"] = flow
            extras["reason"] = reason
            FacebookPurchaseLogger.logPurchase(purchase, productDetails, extras)
        }
    }

    /**
     * Runs and then clears the stored pendingAction. Returns Unit when an action ran and null when
     * none was set, and callers use the null to fall back to refreshing purchases or dismissing
     * progress.
     */
    fun runPendingAction(): Unit? {
        val action = synchronized(this) { pendingAction }
        return action?.let {
            it()
            pendingAction = null
        }
    }

    /**
     * Connects billing when Google is the payment method, or runs andDo at once when it can. andDo
     * is stored as pendingAction first, so a connection that finishes later can still run it.
     * purchasingProduct supplies the SKU for onSetupFailure and makes onSetupResult run the
     * pending action on success.
     */
    fun setup(purchasingProduct: (() -> String)? = null, andDo: (() -> Unit)? = null) {
        if (andDo != null) {
            pendingAction = andDo
        }
        // A setup or verification is already running: only show the blocking progress when the
        // caller waits on an action, which stays in pendingAction for the running step.
        if (synchronized(this) { inProgress }) {
            if (andDo != null) {
                showProgressAndLockOrientation()
            }
        } else if (paymentMethod == PaymentMethod.GOOGLE && !billingHelper.isReady) {
            val fragment = fragment
            // A detached fragment or a finishing activity skips the connection entirely, leaving
            // inProgress false.
            if (fragment == null || fragment.isAttached) {
                if (paymentActivity?.isFinishing != true) {
                    synchronized(this) { inProgress = true }
                    logDebug("$logTag setup start")
                    val error = try {
                        // The connection callback feeds onSetupResult; without an activity, the
                        // method returns here.
                        billingHelper.startConnection(paymentActivity ?: return, this) { result ->
                            onSetupResult(result, purchasingProduct)
                        }
                        null
                    } catch (t: Throwable) {
                        if (t is CancellationException) {
                            throw t
                        }
                        logThrowable(6, t)
                        t
                    }
                    // A thrown connection error undoes the state set above and hides the picker,
                    // which also switches to card payment.
                    if (error != null) {
                        pendingAction = null
                        synchronized(this) { inProgress = false }
                        hidePaymentMethodPicker()
                    }
                }
            }
        } else {
            // Billing is ready or card is selected, so the action runs now instead of waiting for
            // a setup result.
            logDebug("$logTag setup already done")
            if (andDo != null) {
                andDo()
                pendingAction = null
            }
        }
    }

    /**
     * Handles the billing connection result in one of three ways: a finished host releases
     * billing, a failure falls back and clears progress, and a success runs the pending action or
     * refreshes purchases.
     */
    private fun onSetupResult(result: BillingResult, purchasingProduct: (() -> String)?) {
        val fragment = fragment
        if (fragment != null && !fragment.isAttached && paymentActivity?.isFinishing == true) {
            logDebug("$logTag setup interrupted due to activity finished")
            releaseBilling()
        } else if (!result.isSuccessful("$logTag setup failed")) {
            pendingAction = null
            synchronized(this) { inProgress = false }
            // With a product being bought, only onSetupFailure is called on this path.
            if (purchasingProduct != null) {
                onSetupFailure(purchasingProduct())
            } else {
                // When the response code is 3 or an action is still pending, switches to card and
                // offers a fix through fixGooglePlayServices. The dialog's test key depends on
                // whether this is a CreditsIab.
                if (result.responseCode == 3 || pendingAction != null) {
                    fallBackToCardPayment()
                    paymentActivity?.alertCompat(
                        R.string.google_sign_in_unavailable_description,
                        R.string.terrible_failure
                    ) {
                        positiveButton(R.string.fix) { paymentActivity?.fixGooglePlayServices() }
                        cancelButton { }
                    }.showWithTestKeys((if (this is CreditsIab) creditPacks.button.fix else upgrade.button.fix).key)
                }
                // Progress is cleared and the picker hidden whether or not the dialog was shown.
                dismissProgressAndUnlockOrientation()
                hidePaymentMethodPicker()
            }
        } else {
            if (purchasingProduct != null) {
                // No pending action ran, so refreshing purchases is the fallback.
                if (runPendingAction() == null) {
                    refreshPurchases()
                }
            } else {
                refreshPurchases()
            }
            onSetupFinished()
        }
    }

    /**
     * Loads SKU details and the user's purchases and passes them to callback. Failures go to
     * onFailure with the billing result, or with null when the flavor lookup failed. Progress is
     * switched on first and, on success, is left for the callback to clear.
     */
    fun fetchInventory(
        fromUserAction: Boolean = true,
        oneOffSkus: List<String>? = null,
        subscriptionSkus: List<String>? = null,
        onFailure: ((BillingResult?) -> Unit)? = null,
        callback: (List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        setVerificationInProgress(true, fromUserAction)
        // Signed-in accounts need their flavor before the query, because the store SKUs carry it;
        // screens with skipFlavorCheck query the SKUs as given.
        if (flavor == null && isSignedIn() && !skipFlavorCheck) {
            logDebug("$logTag checking user flavors")
            if (fromUserAction) {
                (if (!delegatesToActivity()) screenFragment?.showProgress(R.string.processing, R.string.loading) else null)
                    ?: paymentActivity?.showProgress(R.string.processing, R.string.loading)
            }
            paymentActivity?.fetchUserFlavor { userFlavor ->
                if (userFlavor != null) {
                    flavor = userFlavor
                    // The recursive call runs with flavor already set, so it skips this branch and
                    // queries the flavored SKUs; "pro.monthly" with flavor "y" becomes
                    // "pro.y.monthly".
                    fetchInventory(
                        fromUserAction,
                        oneOffSkus?.map { it.withFlavor(userFlavor) },
                        subscriptionSkus?.map { it.withFlavor(userFlavor) },
                        onFailure,
                        callback
                    )
                } else {
                    logWarning("$logTag failed to get flavors")
                    onFailure?.invoke(null)
                    dismissProgressAndUnlockOrientation()
                }
            }
        } else {
            logDebug("$logTag checking existing purchases")
            // A null result means the query succeeded.
            billingHelper.queryPurchases(oneOffSkus, subscriptionSkus) { result, productDetails, purchases ->
                if (result == null) {
                    callback(productDetails, purchases)
                } else {
                    logWarning("$logTag failed to get inventory")
                    // On failure: show the error, switch to card payment, report to onFailure,
                    // then clear progress.
                    result.showVerificationError()
                    fallBackToCardPayment()
                    onFailure?.invoke(result)
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }

    /**
     * Stores the flag under the lock and drives the UI from it. False hides the progress; true
     * shows a blocking dialog only for user actions on a visible screen, and otherwise just locks
     * the orientation.
     */
    fun setVerificationInProgress(inProgress: Boolean, fromUserAction: Boolean = true) {
        synchronized(this) { this.inProgress = inProgress }
        if (!inProgress) {
            (if (!delegatesToActivity()) screenFragment?.hideProgress() else null)
                ?: paymentActivity?.hideProgress()
        } else {
            if (fromUserAction) {
                val fragment = screenFragment
                if (fragment == null || fragment.visibleToUser) {
                    showProgressAndLockOrientation()
                    return
                }
            }
            paymentActivity?.lockOrientation()
        }
    }

    /**
     * The dialog can't be cancelled by back or by an outside touch, so the user can't dismiss it
     * while a purchase runs. It goes on the fragment unless delegating or no ScreenFragment
     * exists, and otherwise on the activity.
     */
    fun showProgressAndLockOrientation() {
        logDebug("$logTag showProgressAndLockOrientation")
        (if (!delegatesToActivity()) screenFragment?.let {
            it.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
            it.progressDialog?.setCanceledOnTouchOutside(false)
            it.progressDialog?.setCancelable(false)
        } else null) ?: paymentActivity?.let {
            it.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
            it.progressDialog?.setCanceledOnTouchOutside(false)
            it.progressDialog?.setCancelable(false)
        }
        paymentActivity?.lockOrientation()
    }

    /**
     * Common exit for finished or failed steps: clears inProgress, hides the progress and restores
     * rotation.
     */
    fun dismissProgressAndUnlockOrientation() {
        logDebug("$logTag dismissProgressAndUnlockOrientation")
        setVerificationInProgress(false)
        paymentActivity?.unlockOrientation()
    }

    /**
     * Logs the checkout, shows progress, records this SKU in purchasingSkus and launches the
     * billing flow, replacing the first of purchasesToReplace when there is one. Returns null
     * after the launch, or the logged throwable so the caller can react; cancellation is rethrown.
     */
    fun SkuDetails.startPurchase(): Throwable? = try {
        logDebug("$logTag purchase start")
        Analytics.logCheckout(
            flow,
            sku,
            priceInUnits(),
            priceCurrencyCode,
            reason,
            paymentMethod.analyticsName,
            analyticsExtras
        )
        showProgressAndLockOrientation()
        // Must be added before the launch, since onPurchasesUpdated matches purchases against this
        // set and only clears progress when the set is empty.
        purchasingSkus = purchasingSkus + sku
        val helper = billingHelper
        paymentActivity?.let { helper.launchPurchaseFlow(it, this, purchasesToReplace?.firstOrNull()) }
        null
    } catch (t: Throwable) {
        if (t is CancellationException) {
            throw t
        }
        logThrowable(6, t)
        t
    }

    /**
     * Billing callback for the launched flow. It syncs with Qonversion when a key is configured,
     * keeps only this account's purchases and matches them to purchasingSkus. By response code it
     * then routes to validation, to a retry with the next replaced purchase, or to an error
     * message.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (string(R.string.qonversion_key).isNotEmpty()) {
            try {
                Qonversion.shared.syncPurchases()
            } catch (t: Throwable) {
                if (t is CancellationException) {
                    throw t
                }
                logThrowable(6, t)
            }
        }
        val skus = purchasingSkus
        // Kept purchases are untagged ones and those tagged with this user's hashed id or with the
        // hash of an empty id.
        val accountId = hashed(userId)
        val emptyAccountId = hashed("")
        // Purchases made for another account are not handled here
        purchases?.removeAll { purchase ->
            val id = purchase.accountIdentifiers?.obfuscatedAccountId
            id != null && id != accountId && id != emptyAccountId
        }
        // Details of the first in-flight SKU that skuDetails knows, used for pricing and retries.
        val productDetails = skus.asSequence().mapNotNull { skuDetails(it) }.firstOrNull()
        // Pending purchases are not matched here, so a pending one never reaches validation.
        val purchase = purchases?.firstOrNull {
            (it.skus intersect skus).isNotEmpty() && it.purchaseState != Purchase.PurchaseState.PENDING
        }
        val sku = purchase?.skus?.firstOrNull() ?: productDetails?.sku
        // With nothing in flight or no SKU to report, only the progress is cleared, at the end.
        if (skus.isNotEmpty() && sku != null) {
            showProgressAndLockOrientation()
            val responseCode = result.responseCode
            val price = productDetails?.priceInUnits()
            val currency = productDetails?.priceCurrencyCode
            // The SKU stays in purchasingSkus while its purchase is pending, so a later update can
            // still be matched.
            if (purchase != null && purchase.purchaseState != Purchase.PurchaseState.PENDING) {
                purchasingSkus = purchasingSkus - sku
            }
            // Only pending matches exist: tell the user and stop; validation waits for a later
            // update.
            if (purchase == null && purchases?.any {
                    (it.skus intersect skus).isNotEmpty() && it.purchaseState == Purchase.PurchaseState.PENDING
                } == true
            ) {
                logDebug("$logTag purchase PENDING")
                dismissProgressAndUnlockOrientation()
                paymentActivity?.alertCompat(R.string.pending, R.string.payment) {
                    okButton { }
                }.showWithTestKeys()
                return
            }
            // A successful result with a matched purchase is sent for server validation as a fresh
            // purchase.
            if (result.isSuccessful("$logTag purchase failed with result") && purchase != null) {
                logDebug("$logTag purchase successful")
                validateIabReceiptOnServer(purchase, productDetails, true)
            } else {
                // For codes 2, 5 or 6 with replacements left, the first replaced purchase is
                // dropped and the flow relaunched with the next. With [A, B], the retry replaces
                // B; a further failure relaunches with nothing to replace, since firstOrNull of
                // the then empty list is null.
                if (productDetails != null && (responseCode == 2 || responseCode == 5 || responseCode == 6)
                    && purchasesToReplace?.isNotEmpty() == true
                ) {
                    // Retry with the next purchase to replace
                    paymentActivity?.let { activity ->
                        purchasesToReplace?.removeFirstOrNull()
                        billingHelper.launchPurchaseFlow(activity, productDetails, purchasesToReplace?.firstOrNull())
                    }
                    return
                }
                // showVerificationError returns true only when it showed the code-5 dialog;
                // otherwise the chain goes on to the response codes below.
                if (purchasesToReplace?.isNotEmpty() == true && result.showVerificationError(productDetails, purchase)) {
                    dismissProgressAndUnlockOrientation()
                } else if (responseCode == 7) {
                    logDebug("$logTag purchase already owned")
                    if (purchase != null) {
                        validateIabReceiptOnServer(purchase, productDetails)
                    } else if (purchasesToReplace?.isNotEmpty() == true) {
                        paymentActivity?.openGooglePlaySubscription(sku)
                        dismissProgressAndUnlockOrientation()
                    } else {
                        pendingAction = { dismissProgressAndUnlockOrientation() }
                        refreshPurchases()
                    }
                } else if (responseCode == 3) {
                    reportPurchaseResult(false, sku, price, currency)
                    val dialog = paymentActivity?.alertCompat(
                        R.string.google_sign_in_unavailable_description,
                        R.string.terrible_failure
                    ) {
                        positiveButton(R.string.fix) { paymentActivity?.fixGooglePlayServices() }
                        cancelButton { }
                    }?.showWithTestKeys()
                    if (dialog != null) {
                        dialog.setOnDismissListener { dismissProgressAndUnlockOrientation() }
                        return
                    }
                    dismissProgressAndUnlockOrientation()
                } else {
                    // Each remaining code reports a failure: 1 shows the cancelled toast, 5 the
                    // verification dialog, and the rest a generic error.
                    reportPurchaseResult(false, sku, price, currency)
                    when (responseCode) {
                        1 -> paymentActivity.toast(R.string.payment_cancelled)
                        5 -> result.showVerificationError(productDetails, purchase)
                        else -> paymentActivity.showGenericError()
                    }
                    dismissProgressAndUnlockOrientation()
                }
            }
            return
        }
        dismissProgressAndUnlockOrientation()
    }

    /**
     * Shows the error for this billing result and returns whether a support dialog was shown. Only
     * code 5 shows one; -3 shows a connection toast, and other codes do nothing.
     */
    fun BillingResult.showVerificationError(productDetails: SkuDetails? = null, unverifiedPurchase: Purchase? = null): Boolean {
        val result = this
        when (responseCode) {
            5 -> {
                logException(Exception("$logTag purchase failed with $result"))
                onPaymentFailed()
                paymentActivity?.alertCompat(
                    formatString(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))
                ) {
                    positiveButton(formatString(R.string.contact_s, AppInfo.supportName)) {
                        logDebug("$logTag purchase failed, sending feedback")
                        // The support request carries the billing result and, when known, the
                        // unverified purchase's JSON and order id.
                        paymentActivity?.contactSupport(Support.PURCHASE, diagnose = true) { json ->
                            json.put("reason", "payment_issue").put("response", result.toString())
                            if (unverifiedPurchase != null) {
                                json.put("purchase_json", unverifiedPurchase.originalJson)
                                    .put("failed_google_order", unverifiedPurchase.orderId)
                            }
                        }
                        // The activity closes 3000 ms after the contact button is pressed.
                        runAfter(3000L) { paymentActivity?.finish() }
                    }
                    // Cancelling is offered only for a subscription with a known purchase.
                    if (unverifiedPurchase != null && productDetails != null && productDetails.type == "subs") {
                        negativeButton(R.string.cancel_subscription) {
                            paymentActivity?.openGooglePlaySubscription(
                                unverifiedPurchase.skus.firstOrNull() ?: productDetails.sku
                            )
                        }
                    }
                }.display(feedback.button.contact.key)
                return true
            }
            -3 -> paymentActivity.toast(R.string.please_check_your_connection)
        }
        return false
    }

    /**
     * Suspends on processGooglePayment and returns its result; null or a status of 300 or more
     * counts as failure. On success the progress stays on for the caller to clear.
     */
    suspend fun validateOnServer(purchase: Purchase, productDetails: SkuDetails?, isSubscription: Boolean): ApiResult<out Any>? {
        setVerificationInProgress(true)
        logDebug("$logTag validating purchase ${purchase.orderId}, state ${purchase.purchaseState}")
        val result = processGooglePayment(purchase, productDetails, isSubscription)
        if (result == null || result.status >= 300) {
            // A 409 for a one-off product consumes the purchase so it can be bought again, then
            // runs the pending action or clears progress.
            if (!isSubscription && result != null && result.status == 409) {
                billingHelper.consumePurchase(purchase)
                if (runPendingAction() == null) {
                    dismissProgressAndUnlockOrientation()
                }
            } else {
                // Results marked handled were already shown to the user, so only the others are
                // logged.
                if (result == null || !result.handled) {
                    logException(
                        Exception(
                            "processGooglePayment failed for ${purchase.orderId}, purchase will be auto refunded: " +
                                "${result?.status} ${result?.result}"
                        )
                    )
                }
                dismissProgressAndUnlockOrientation()
            }
        }
        return result
    }

    /**
     * Runs validateOnServer in the application-wide coroutine scope, so the validation goes on
     * after the screen is gone; callback gets the same result, null included.
     */
    fun validateOnServerAsync(
        purchase: Purchase,
        productDetails: SkuDetails?,
        isSubscription: Boolean,
        callback: (ApiResult<out Any>?) -> Unit
    ) {
        Dorderio.applicationScope.launch {
            callback(validateOnServer(purchase, productDetails, isSubscription))
        }
    }

    /**
     * Shows the failure after server validation of a Google purchase. A null result gets a
     * contact-only dialog, plus a cancel button for subscriptions, with the reason
     * payment_issue_wrong_workspace. Otherwise handlePurchaseError picks between a silent dismiss
     * and a retry/contact dialog. retry defaults to validating the same purchase again.
     */
    fun Purchase.showValidationError(
        productDetails: SkuDetails?,
        justPurchased: Boolean = false,
        result: ApiResult<out Any>?,
        unlockResult: ApiResult<out Any>? = null,
        retry: () -> Unit = { validateIabReceiptOnServer(this, productDetails, justPurchased) }
    ) {
        val purchase = this
        onPaymentFailed()
        if (result == null) {
            paymentActivity?.alertCompat(
                formatString(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))
            ) {
                neutralButton(formatString(R.string.contact_s, AppInfo.supportName)) {
                    paymentActivity?.contactSupport(Support.PURCHASE, diagnose = true) { json ->
                        json.put("reason", "payment_issue_wrong_workspace").put("purchase_json", purchase.originalJson)
                            .put("failed_google_order", purchase.orderId)
                    }
                }
                if (productDetails != null && productDetails.type == "subs") {
                    negativeButton(R.string.cancel_subscription) {
                        paymentActivity?.openGooglePlaySubscription(productDetails.sku)
                    }
                }
            }.showWithTestKeys(negativeKey = settings.button.downgrade.key, neutralKey = feedback.button.contact.key)
        } else {
            // A handled flag in either the main or the unlock result means the user already saw
            // the problem, so only the progress clears.
            handlePurchaseError(
                paymentActivity,
                result.handled || unlockResult != null && unlockResult.handled,
                retry
            ) { showContact ->
                if (showContact) {
                    paymentActivity?.alertCompat(
                        formatString(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))
                    ) {
                        positiveButton(R.string.retry) { retry() }
                        neutralButton(formatString(R.string.contact_s, AppInfo.supportName)) {
                            logDebug("$logTag purchase failed, sending feedback")
                            purchase.showFeedbackForm(
                                "payment_issue",
                                result.status,
                                result.result,
                                unlockResult?.status,
                                unlockResult?.result
                            )
                        }
                        if (productDetails != null && productDetails.type == "subs") {
                            negativeButton(R.string.cancel_subscription) {
                                paymentActivity?.openGooglePlaySubscription(purchase.skus.firstOrNull() ?: productDetails.sku)
                            }
                        }
                    }.showWithTestKeys(
                        (if (this@Iab is SubscriptionIab) upgrade.button.retry else creditPacks.button.retry).key,
                        settings.button.downgrade.key,
                        feedback.button.contact.key
                    )?.setOnDismissListener { dismissProgressAndUnlockOrientation() }
                } else {
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }

    /**
     * Same flow as the Purchase variant, but for a Stripe setup intent: the report carries the
     * intent as JSON, and there is no cancel-subscription button.
     */
    fun SetupIntent.showValidationError(
        result: ApiResult<out Any>?,
        unlockResult: ApiResult<out Any>? = null,
        retry: () -> Unit
    ) {
        val intent = this
        onPaymentFailed()
        if (result == null) {
            paymentActivity?.alertCompat(
                formatString(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))
            ) {
                neutralButton(formatString(R.string.contact_s, AppInfo.supportName)) {
                    paymentActivity?.contactSupport(Support.PURCHASE, diagnose = true) { json ->
                        json.put("reason", "payment_issue_wrong_workspace").put("purchase_json", intent.toJsonString())
                    }
                }
            }.showWithTestKeys(neutralKey = feedback.button.contact.key)
        } else {
            handlePurchaseError(
                paymentActivity,
                result.handled || unlockResult != null && unlockResult.handled,
                retry
            ) { showContact ->
                if (showContact) {
                    paymentActivity?.alertCompat(
                        formatString(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))
                    ) {
                        positiveButton(R.string.retry) { retry() }
                        neutralButton(formatString(R.string.contact_s, AppInfo.supportName)) {
                            logDebug("$logTag purchase failed, sending feedback")
                            intent.showFeedbackForm(
                                "payment_issue",
                                result.status,
                                result.result,
                                unlockResult?.status,
                                unlockResult?.result
                            )
                        }
                    }.showWithTestKeys(
                        (if (this@Iab is SubscriptionIab) upgrade.button.retry else creditPacks.button.retry).key,
                        settings.button.downgrade.key,
                        feedback.button.contact.key
                    )?.setOnDismissListener { dismissProgressAndUnlockOrientation() }
                } else {
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }

    /**
     * Reports the purchase's original JSON together with the server statuses.
     */
    fun Purchase.showFeedbackForm(
        reason: String,
        status: Int,
        result: Any?,
        unlockStatus: Int? = null,
        unlockResult: Any? = null
    ): Unit? = showFeedbackForm(originalJson, reason, status, result, unlockStatus, unlockResult)

    fun SetupIntent.showFeedbackForm(
        reason: String,
        status: Int,
        result: Any?,
        unlockStatus: Int? = null,
        unlockResult: Any? = null
    ): Unit? = showFeedbackForm(toJsonString(), reason, status, result, unlockStatus, unlockResult)

    /**
     * Opens a support request, with diagnostics when there is a server result or an unlock status.
     * JSONObject results are nested as objects; others are sent as strings, and null stays null.
     */
    private fun showFeedbackForm(
        purchaseJson: String,
        reason: String,
        status: Int,
        result: Any?,
        unlockStatus: Int? = null,
        unlockResult: Any? = null
    ): Unit? = paymentActivity?.contactSupport(
        Support.PURCHASE,
        diagnose = result != null || unlockStatus != null
    ) { json ->
        onLeave()
        // onLeave, just above, runs inside the builder before these fields are set.
        json.put("reason", reason).put("purchase_json", purchaseJson).put("http_status", status)
        if (result is JSONObject) {
            json.put("http_result", result)
        } else {
            json.put("http_result", result?.toString())
        }
        if (unlockStatus != null) {
            json.put("roles_http_status", unlockStatus)
            if (unlockResult is JSONObject) {
                // Sends the roles array when the unlock result has one, and otherwise the whole
                // object.
                json.put("roles_http_result", unlockResult.optJSONArray("roles") ?: unlockResult)
            } else {
                json.put("roles_http_result", unlockResult?.toString())
            }
        }
    }

    /**
     * Any error shown through StripePayment also clears the purchase progress and the orientation
     * lock.
     */
    override fun showCommonError(message: String, notLocalized: Boolean) {
        super.showCommonError(message, notLocalized)
        dismissProgressAndUnlockOrientation()
    }

    override fun showError(errorSource: String, error: String, data: JSONObject?) {
        super.showError(errorSource, error, data)
        dismissProgressAndUnlockOrientation()
    }

    /** The payment method picker's adapter under the names the purchase screens use. */
    class PaymentMethodAdapter(context: Context) : IconPaymentMethodAdapter(context)

    /**
     * Same adapter under a second name; neither alias adds anything to IconPaymentMethodAdapter.
     */
    class PaymentMethodSpinnerAdapter(context: Context) : IconPaymentMethodAdapter(context)

    /**
     * Lists exactly GOOGLE and CARD, in that order. The 0 resource is never inflated, because both
     * getView and getDropDownView build rows themselves.
     */
    open class IconPaymentMethodAdapter(context: Context) :
        ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A given convertView is reused, so row views are recycled.
            val view = convertView ?: parent.inflate(R.layout.item_payment_method)
            val method = getItem(position)!!
            val icon = view.findViewById<ImageView>(R.id.ivIcon)
            when (method) {
                // The Google icon is shown as is, and other icons are tinted with the accent
                // color; both cases need iconRes to be non-null.
                PaymentMethod.GOOGLE -> icon.setImageResource(method.iconRes!!)
                else -> icon.setImageDrawable(
                    view.context?.let { it.drawable(method.iconRes!!).tinted(parent.context.accentColor()) }
                )
            }
            return view
        }

        /**
         * The closed picker shows the same icon row as the dropdown.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            getDropDownView(position, convertView, parent)
    }
}

/**
 * A purchase the server did not accept: when the failure was already shown to the user ([handled]),
 * [then] only clears the progress; otherwise it offers to retry or contact support. Nothing happens
 * once the activity is gone.
 */
internal fun handlePurchaseError(activity: Activity?, handled: Boolean, retry: () -> Unit, then: (showContact: Boolean) -> Unit) {
    if (activity == null || activity.isFinishing) return
    then(!handled)
}

/**
 * The store SKU of this product for the account's [flavor]: the flavor goes after the first part,
 * e.g. "credits.1.1" with flavor "x" is "credits.x.1.1". No flavor leaves the SKU as it is.
 */
fun String.withFlavor(flavor: String?): String {
    // An already flavored SKU (containing ".flavor.") and a null or empty flavor return unchanged.
    // A SKU without a dot gets the flavor appended, so "pro" with "x" becomes "pro.x".
    if (flavor.isNullOrEmpty() || contains(".$flavor.")) return this
    val dot = indexOf('.')
    return if (dot < 0) "$this.$flavor" else substring(0, dot + 1) + flavor + substring(dot)
}

/** Passes the account's flavor as stored with its details to [callback]; "" when it has none. */
fun Activity.fetchUserFlavor(callback: (String?) -> Unit) {
    // Only the first cached flavor is used, and callback runs before this function returns.
    callback(Cache.getFlavors().firstOrNull().orEmpty())
}
