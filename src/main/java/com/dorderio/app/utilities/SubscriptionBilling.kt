package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.PaymentRepository
import com.dorderio.businesscards.R
import com.dorderio.core.base.appPrefs
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.util.info
import com.dorderio.core.util.warn
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google Play subscriptions on an upgrade screen (an [Activity]). While the screen lives it holds
 * a [BillingConnection]; once connected it loads the subscriptions' details and the account's
 * purchases, and buys the plan the user picks. The screen keeps the state below and shows the
 * plans and their prices ([onSkuDetailsLoaded], [showPrices]). Paid by card, the plan's card
 * prices come from the server and the card is taken by Stripe's payment sheet ([StripePayment]).
 */
interface SubscriptionIab : PurchasesUpdatedListener, StripePayment {

    companion object {
        private const val PURCHASE_COMPLETED_KEY = "SUBSCRIPTION_PURCHASE_COMPLETED"
        private const val SELECTED_INDEX_KEY = "SUBSCRIPTION_SELECTED_INDEX"
        private const val SELECTED_PRODUCTS_KEY = "SUBSCRIPTION_SELECTED_PRODUCTS"

        /** The day the first payment falls due: after [trialDays] and [graceDays] more days. */
        fun formatDueDate(trialDays: Int, graceDays: Int): String =
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis((trialDays + graceDays).toLong()))
            )

        /** The day a plan with a trial of [trialDays] starts to be billed. */
        fun formatStartDate(trialDays: Int?): String = formatDueDate(trialDays ?: 0, 0)

        /** The date [days] days from now, as the due dates show it. */
        fun dateAfterDays(days: Int): String = formatDueDate(days, 0)

        /** The date [months] months and [days] days from now. */
        fun dateAfterMonths(months: Int, days: Int): String = dateAfter(Calendar.MONTH, months, days)

        /** The date [years] years and [days] days from now. */
        fun dateAfterYears(years: Int, days: Int): String = dateAfter(Calendar.YEAR, years, days)

        private fun dateAfter(field: Int, amount: Int, days: Int): String =
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                Calendar.getInstance().apply {
                    add(field, amount)
                    add(Calendar.DAY_OF_YEAR, days)
                }.time
            )
    }

    /**
     * Draws the logos that the "powered by" texts name in their img tags, e.g. <img src="ic_google">.
     */
    class LinkClickHandler(private val context: Context) : Html.ImageGetter {
        override fun getDrawable(source: String?): Drawable? {
            val id = context.resources.getIdentifier(source.orEmpty(), "drawable", context.packageName)
            if (id == 0) return null

            return ContextCompat.getDrawable(context, id)?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
        }
    }

    var purchases: List<Purchase>?
    var pendingAction: (() -> Unit)?
    var cancelledOrderIds: Set<String>
    var accountHoldOrderIds: Set<String>
    var selectedIndex: Int
    var extraData: Any?
    var pendingPurchase: Purchase?
    var lastPurchase: Purchase?
    var selectedProducts: List<String>?
    var upgraded: Boolean
    var offerShown: Boolean
    var analyticsSource: String
    var purchaseCompleted: Boolean
    val restoringPurchases: Boolean
    var currencyCode: String
    override var wrapper: StripePayment.PaymentSheetWrapper
    var billingState: BillingConnection?
    var reason: String
    var awaitingConfirmation: Boolean
    var paymentMethod: PaymentMethod
    override val shippingDetails: AddressDetails?

    /** The server's plan that is paid for by card: its card prices, and its Stripe account. */
    fun cardPlan(): String = "pro"

    override val publishableKey: String get() = PaymentRepository.proStripeKey

    override val flow: String get() = paymentMethod.analyticsName

    private val activity: Activity get() = this as Activity

    /** The loaded subscriptions, as the screen keeps them. */
    fun onSkuDetailsLoaded(details: List<SkuDetails>)

    fun skuDetailsFor(product: String): SkuDetails?

    fun showPrices(paymentMethod: PaymentMethod)

    fun isSpecialOffer(): Boolean = false

    fun isTrialPrompt(): Boolean = false

    /** Subscribers who cancelled are asked to stay. */
    fun isRetention(): Boolean = cancelledOrderIds.isNotEmpty()

    /** Shown when the app starts a session, before anything else. */
    fun isWelcome(): Boolean = activity.intent.getBooleanExtra("argStartSession", false)

    fun allowsWeekly(): Boolean = Firebase.remoteConfig.getBoolean("use_weekly_plan")

    fun offersWeekly(): Boolean = allowsWeekly()

    fun prefersWeekly(): Boolean = allowsWeekly() && Firebase.remoteConfig.getString("preferred_plan") == "weekly"

    fun prefersMonthly(): Boolean = Firebase.remoteConfig.getString("preferred_plan") == "monthly"

    fun includesScheduler(): Boolean = Firebase.remoteConfig.getBoolean("upgrade_shows_scheduler")

    fun hasRoundedButtons(): Boolean = Firebase.remoteConfig.getBoolean("upgrade_rounded_buttons")

    fun showsContinueOption(): Boolean = isTrialPrompt() || isRetention()

    fun allowsOneTapPurchase(): Boolean = false

    fun purchasesImmediately(): Boolean = false

    fun consumesPurchases(): Boolean = false

    fun isOneTimePurchase(): Boolean = false

    fun supportsCardPayments(): Boolean = false

    fun showsPaymentMethods(): Boolean = supportsCardPayments()

    fun skipWhatsNew(): Boolean = false

    fun requiresSignIn(): Boolean = false

    fun extraParams(): Map<String, String>? = null

    fun billingDetails(): PaymentSheet.BillingDetails? = null

    fun paymentMethodView(): View? = activity.findViewById(R.id.sPaymentMethod)

    /** Store SKU of a product id from the remote config, e.g. "pro_weekly.1". */
    fun skuFor(product: String): String {
        val storePrefix = AppConfig.weeklyProductId.split('.').take(2).joinToString(".")
        return if (product.startsWith("$storePrefix.")) product else "$storePrefix.$product"
    }

    /** The price for the shown currency out of prices by currency code, else the dollar price. */
    fun priceFrom(prices: Map<String, Double>?): Double? = prices?.get(currencyCode) ?: prices?.get("USD")

    /** [price] as shown with its currency, with the amount replaced by [value]. */
    fun formatPrice(price: String, value: Double): String =
        Regex("\\d+(?:[.,\\s]\\d+)*").replaceFirst(price, formatPrice(value))

    /** [formatPrice] for a price that may not be known yet: null while [price] is. */
    fun getDiscountPrice(price: String?, value: Double): String? = price?.let { formatPrice(it, value) }

    fun refreshPrices() = showPrices(paymentMethod)

    fun initPricingViews() {
        paymentMethodView()?.visibility = if (showsPaymentMethods()) View.VISIBLE else View.GONE
    }

    fun updateContent(afterConfigLoad: Boolean) {
        if (afterConfigLoad) refreshPrices()
    }

    fun onLeaving(temporarily: Boolean) {}

    fun ignoreNextStop() {}

    fun resetLeaving() {}

    fun onRestoreBillingState(bundle: Bundle?) {}

    fun onBillingConnected() {}

    fun onBillingUpdated() {}

    /**
     * A purchase went through: the brand kit setup opens when the brand kit is still to be set up,
     * and the screen closes with RESULT_OK.
     */
    fun onPurchaseSuccess(showBrandKitSetup: Boolean) {
        upgraded = true
        activity.setResult(Activity.RESULT_OK)
        if (showBrandKitSetup) activity.startActivity(Intent(activity, SetupBrandKitActivity::class.java))
        activity.finish()
    }

    /** Runs [onPurchaseSuccess] once a purchase has completed. */
    fun onPurchaseCompleted() {
        if (purchaseCompleted)
            onPurchaseSuccess(!userPreferences().getBoolean(AppConfig.PREFS_KEY_IS_BRAND_KIT_SETUP, false))
    }

    /**
     * Reads the reason the screen was opened for and the state saved before a restart, and
     * connects to Google Play.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        val intent = activity.intent
        reason = intent.getStringExtra("argReason").orEmpty()
        analyticsSource = reason
        selectedIndex = savedInstanceState?.getInt(SELECTED_INDEX_KEY) ?: intent.getIntExtra("index", 0)
        selectedProducts = savedInstanceState?.getStringArrayList(SELECTED_PRODUCTS_KEY)
        purchaseCompleted = savedInstanceState?.getBoolean(PURCHASE_COMPLETED_KEY) == true

        val account = userPreferences()
        cancelledOrderIds = account.getStringSet("prefsKeyCancelledOrderIds", null).orEmpty()
        accountHoldOrderIds = account.getStringSet(AppConfig.PREFS_KEY_ACCOUNT_HOLD_ORDER_IDS, null).orEmpty()

        onRestoreBillingState(savedInstanceState)
        super<StripePayment>.onCreate()
        onActivityCreated()
        connectBilling()
    }

    /** Back in front: with Google Play connected, the purchases are read again, as they may have changed meanwhile. */
    fun onStart() {
        if (billingState?.isConnected == true) refreshPurchases()
    }

    /** Ends the connection to Google Play together with the screen. */
    override fun onDestroy() {
        super<StripePayment>.onDestroy()
        billingState?.release()
        billingState = null
    }

    /**
     * A screen opened on the way to a purchase has returned; when it succeeded, the purchase
     * waiting for it ([pendingAction]) goes on.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK)
            pendingAction?.let {
                pendingAction = null
                it()
            }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(SELECTED_INDEX_KEY, selectedIndex)
        selectedProducts?.let { outState.putStringArrayList(SELECTED_PRODUCTS_KEY, ArrayList(it)) }
        outState.putBoolean(PURCHASE_COMPLETED_KEY, purchaseCompleted)
    }

    fun connectBilling() {
        val connection = billingState ?: BillingConnection().also { billingState = it }

        connection.helper.startConnection(activity, this) { result ->
            connection.setupResult = result

            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onBillingConnected()
                refreshPurchases()
            } else
                warn("Billing setup failed: ${result.responseCode} ${result.debugMessage}")
        }
    }

    /** Loads the subscriptions on sale and the account's purchases of them. */
    fun refreshPurchases() {
        val connection = billingState?.takeIf { it.isConnected } ?: return

        connection.helper.queryPurchases(subscriptionSkus = Subscriptions.skus) { result, details, purchases ->
            if (result != null && result.responseCode != BillingClient.BillingResponseCode.OK) {
                warn("Querying purchases failed: ${result.responseCode} ${result.debugMessage}")
                return@queryPurchases
            }

            this.purchases = purchases
            onSkuDetailsLoaded(details)
            pendingAction?.let {
                pendingAction = null
                it()
            }
        }
    }

    /**
     * Buys the subscription [product] names. Before billing is connected the purchase waits for
     * the connection.
     */
    fun purchase(product: () -> String) {
        if (paymentMethod == PaymentMethod.CARD) return purchaseByCard(product())
        val details = skuDetailsFor(product())
        val connection = billingState

        if (details == null || connection == null || !connection.isConnected) {
            pendingAction = { purchase(product) }
            if (connection == null) connectBilling()
            return
        }

        selectedProducts = listOf(details.sku)
        Analytics.logEvent("Upgrade purchase started", mapOf("product" to details.sku, "reason" to reason))
        connection.helper.launchPurchaseFlow(activity, details, purchases?.firstOrNull { it.isAutoRenewing })
    }

    /**
     * Buys [product] by card at its card price: the payment sheet takes the card, and the card's
     * setup intent creates the subscription ([handleSetupIntent]).
     */
    fun purchaseByCard(product: String) {
        toolbarActivity?.lifecycleScope?.launch {
            setPricesAndNotify(currencyCode.isEmpty(), true, cardPlan()) {
                val interval = if ("weekly" in product) "week" else if ("yearly" in product) "year" else "month"
                val price = priceFrom(Cache.productPrices[cardPlan()]?.get(interval))
                if (price == null) toolbarActivity.showErrorToast()
                else showPaymentSheet(product, reason, price, currencyCode) { handleSetupIntent(it, product) }
            }
        }
    }

    /** Creates the subscription to [product] on the server from the card the user set up. */
    suspend fun validateSetupIntentOnServer(setupIntent: SetupIntent, product: String): ApiResponse<*>? =
        Dorderio.paymentRepository.subscribeWithSetupIntent(setupIntent, currencyCode, product)

    /**
     * The card setup for [product] has ended: without a setup nothing was paid; otherwise the
     * subscription is created on the server and the screen learns whether it went through.
     */
    suspend fun processSetupIntent(setupIntent: SetupIntent?, product: String) {
        if (setupIntent == null) return
        val result = validateSetupIntentOnServer(setupIntent, product)
        purchaseCompleted = result?.success == true
        withContext(Dispatchers.Main) {
            onBillingUpdated()
            onPurchaseCompleted()
        }
    }

    /**
     * Pays with [paymentMethod] (by card at the card prices, fetched in the user's currency);
     * without a [product], the purchase the screen waits for goes on.
     */
    fun pay(paymentMethod: PaymentMethod, product: String?) {
        this.paymentMethod = paymentMethod
        if (paymentMethod == PaymentMethod.CARD)
            toolbarActivity?.lifecycleScope?.launch { setPricesAndNotify(true, true, cardPlan(), null) }

        if (product != null)
            purchase { product }
        else
            pendingAction?.let {
                pendingAction = null
                it()
            }
    }

    /**
     * Sends the [purchase] of [skus] to the server, which checks it with Google Play and gives the
     * account the plan; the account is then reloaded until it shows the plan, and the purchase is
     * acknowledged and has succeeded. A purchase the server refuses leaves the user unpaid (Play
     * refunds it unacknowledged).
     */
    fun processPurchase(purchase: Purchase, skuDetails: SkuDetails?, autoRenew: Boolean, isUpgrade: Boolean, isTrial: Boolean, skus: List<String>) {
        info("Validating the subscription to $skus (auto-renewing $autoRenew, upgrade $isUpgrade, trial $isTrial)")
        processGooglePayment(purchase, skuDetails, true) { result ->
            if (result == null || result.status >= 300)
                return@processGooglePayment warn("Subscription purchase of $skus not validated: ${result?.status}")
            purchase.orderId?.let {
                userPreferences().putStringSet(AppConfig.PREFS_KEY_ORDER_IDS, androidOrderIds() + it)
                appPrefs().putString(AppConfig.PREFS_KEY_PRODUCT_FOR + it, skus.first())
            }
            activity.refreshUserIf({ AccountHoldPurchaseCheck.isProductEntitled(purchase) }) {
                billingState?.helper?.acknowledgePurchase(purchase)
                purchaseCompleted = true
                onPurchaseCompleted()
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val replaced = this.purchases
                lastPurchase = purchases?.lastOrNull()
                pendingPurchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PENDING }
                info("Subscription purchase updated: ${purchases?.map { it.products }}")
                onBillingUpdated()
                purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let {
                    val details = skuDetailsFor(it.products.first())
                    processPurchase(it, details, it.isAutoRenewing, replaced?.any { p -> p.isAutoRenewing } == true,
                        details?.freeTrialPeriod?.isNotEmpty() == true, it.products)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> info("Subscription purchase cancelled")
            else -> warn("Subscription purchase failed: ${result.responseCode} ${result.debugMessage}")
        }
    }
}
