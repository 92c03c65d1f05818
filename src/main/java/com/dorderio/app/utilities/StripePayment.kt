package com.dorderio.app.utilities

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.borderColor
import com.dorderio.core.base.buttonTextColor
import com.dorderio.core.base.colorRes
import com.dorderio.core.base.componentBackgroundColor
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.iconColor
import com.dorderio.core.base.prefs
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.putBooleanPref
import com.dorderio.core.base.resString
import com.dorderio.core.base.secondaryTextColor
import com.dorderio.core.base.textColor
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.copyText
import com.dorderio.core.util.findToolbarActivity
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.never
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.okButton
import com.dorderio.core.util.openLink
import com.dorderio.core.util.toErrorString
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.CreateIntentCallback
import com.stripe.android.paymentsheet.CreateIntentResult
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Currency
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Stripe PaymentSheet helper for activities and fragments that encapsulates:
 * - PaymentSheet initialization and intent creation callbacks
 * - Result handling
 * - Purchase analytics and FacebookPurchaseLogger integration
 * - Common error handling
 */
interface StripePayment {

    // region Abstract Properties (must be implemented by consumer)

    /**
     * Returns the Stripe publishable key used to initialize the payment sheet.
     */
    val publishableKey: String

    /**
     * Returns the flow identifier for analytics.
     */
    val flow: String

    // endregion

    // region Open Properties (optional overrides)

    /**
     * The activity hosting the payment flow, either this activity itself or the fragment's activity.
     */
    val toolbarActivity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.findToolbarActivity()

    /** The activity the payment dialogs are shown over; the hosting [toolbarActivity] by default. */
    val paymentActivity: ToolbarActivity?
        get() = toolbarActivity

    /**
     * Shipping details to collect during payment.
     */
    val shippingDetails: AddressDetails?
        get() = null

    /**
     * Billing details to collect during payment.
     * If null is returned, defaults will be used from user preferences.
     */
    val billingDetails: PaymentSheet.BillingDetails?
        get() = null

    // endregion

    // region Open Methods - Payment Outcome

    fun onPaymentCanceled() {}

    fun onPaymentFailed() {}

    // endregion

    // region Open Methods - Lifecycle

    fun onCreate() {
        // This gives the wrapper a value before onActivityCreated builds the real sheet, so code
        // that reads the wrapper early sees null fields rather than an uninitialized property.
        wrapper = PaymentSheetWrapper(null)
    }

    /**
     * Clear the PaymentSheet wrapper state (nullifies references and callbacks).
     */
    fun onDestroy() {
        // These are cleared so the stored callbacks, which capture the host and purchase details,
        // are not kept alive after the host is destroyed.
        wrapper.paymentSheet = null
        wrapper.createIntentCallback = null
        wrapper.paymentSheetResultCallback = null
    }

    // endregion

    // region Open Methods - Error Display

    /**
     * Offers the user to contact support about a payment issue, attaching the error details.
     */
    fun showError(errorSource: String, error: String, data: JSONObject? = null) {
        // Nothing is shown when there is no hosting ToolbarActivity. The error is stored under a
        // key derived from its source, such as setup_intent_error or payment_sheet_error.
        toolbarActivity?.offerSupport("payment_issue") {
            toolbarActivity?.contactSupport(Support.PURCHASE) {
                it.put("reason", "payment_issue")
                if (data != null) {
                    it.put("data", data)
                }
                it.put("${errorSource}_error", error)
            }
        }
    }

    // endregion

    // region Open Methods - Analytics & Logging

    /**
     * Log purchase started event.
     */
    fun logPurchaseStarted(product: String, reason: String, price: Double?, currency: String?) {
        // A missing price is logged as -1.0 and a missing currency as USD, so analytics always
        // receive values.
        Analytics.logCheckout(flow, product, price ?: -1.0, currency ?: "USD", reason)
    }

    /**
     * Log purchase result event.
     */
    fun logPurchaseResult(success: Boolean, product: String, reason: String, price: Double?, currency: String?) {
        if (success) {
            // This records that the user has made a purchase, and then refreshes the site cookies
            // to reflect it.
            prefs().putBooleanPref("prefsKeyMadePurchase", true)
            toolbarActivity?.refreshCookies()
        }

        Analytics.logPurchase(success, flow, product, price ?: -1.0, currency ?: "USD", reason)

        // Only successful purchases with a positive price reach the Facebook logger.
        // Currency.getInstance throws for codes that are not ISO 4217.
        if (success && price != null && price > 0) {
            FacebookPurchaseLogger.logPurchase(
                BigDecimal.valueOf(price),
                Currency.getInstance(currency ?: "USD"),
                bundleOf(
                    "flow" to flow,
                    "product" to product,
                    "reason" to reason
                )
            )
        }
    }

    // endregion

    // region Open Methods - UI

    /**
     * Check if Google Pay should be enabled.
     */
    fun isGooglePayEnabled(): Boolean = false

    /** Google Pay needs Google Play services, so it is held back on devices without them. */
    fun isGooglePayBlocked(): Boolean {
        val context = toolbarActivity ?: return true
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
    }

    // endregion

    // region Stripe SDK Helpers

    class PaymentSheetWrapper(
        var paymentSheet: PaymentSheet?,
        var createIntentCallback: CreateIntentCallback? = null,
        var paymentSheetResultCallback: PaymentSheetResultCallback? = null,
    )

    var wrapper: PaymentSheetWrapper

    /**
     * Initialize the payment sheet. Its callbacks delegate to the ones currently stored in the wrapper.
     */
    fun onActivityCreated() {
        val key = publishableKey
        // With an empty key no sheet is created. The wrapper keeps a null paymentSheet, so
        // showPaymentSheet installs callbacks but presents nothing.
        if (key.isEmpty())
            return

        val activity = toolbarActivity ?: return

        val createIntentCallback = object : CreateIntentCallback {
            override suspend fun onCreateIntent(paymentMethod: PaymentMethod, shouldSavePaymentMethod: Boolean): CreateIntentResult {
                // This object is handed to PaymentSheet once, so it reads
                // wrapper.createIntentCallback on every call. That lets each showPaymentSheet call
                // install its own per-purchase callback without recreating the sheet. With no
                // callback stored, it reports a failure instead of returning null.
                return wrapper.createIntentCallback?.onCreateIntent(paymentMethod, shouldSavePaymentMethod)
                    ?: CreateIntentResult.Failure(IllegalStateException("Stripe wrapper not initialized"))
            }
        }

        // This forwards to whatever result callback the wrapper holds at the moment the result
        // arrives. It does nothing if onDestroy has already cleared that callback.
        val callback = PaymentSheetResultCallback { paymentSheetResult ->
            wrapper.paymentSheetResultCallback?.onPaymentSheetResult(paymentSheetResult)
        }

        // This must run before PaymentSheet is created, and before showPaymentSheet reads the key
        // back from PaymentConfiguration.
        PaymentConfiguration.init(activity, key)
        // The wrapper is replaced, so any callbacks stored in the earlier wrapper are dropped.
        // showPaymentSheet installs its callbacks afterwards on this new instance.
        wrapper = PaymentSheetWrapper(
            if (this is Fragment) {
                // A fragment host registers the sheet against its own lifecycle rather than the
                // activity's.
                PaymentSheet(this, createIntentCallback, callback)
            } else {
                PaymentSheet(activity, createIntentCallback, callback)
            }
        )
    }

    // endregion

    // region Helpers

    /**
     * Show an error alert; messages that are not localized can be copied and opened in a translator.
     */
    fun showCommonError(message: String, notLocalized: Boolean = false) {
        toolbarActivity?.alertCompat(message) {
            // The translate option is offered only for non-localized messages when the app
            // language is not English. It copies the text and also opens the translator with the
            // message URL-encoded.
            if (notLocalized && appLocale().language != "en") {
                positiveButton(R.string.translate) { _ ->
                    toolbarActivity?.copyText(message, R.string.text_copied_to_clipboard, R.string.error)
                    toolbarActivity?.openLink(
                        "https://translate.google.com/?sl=auto&tl=${appLocale().language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate"
                    )
                }
            }
            // okButton is always added, so the alert can be dismissed even when the translate
            // button is present.
            okButton { }
        }.never()
    }

    // endregion

    /** ========================================================================================
     *                                        PAYMENTS                                         *
     *  ======================================================================================  */

    fun createStripe(key: String): Stripe? {
        // Returns null without a hosting activity, in which case the setup intent is not retrieved
        // and pay is not called.
        val activity = toolbarActivity ?: return null

        return Stripe(context = activity, publishableKey = key)
    }

    fun showPaymentSheet(
        product: String,
        reason: String,
        price: Double,
        currency: String,
        pay: suspend (SetupIntent?) -> Unit,
    ) {
        // Without a hosting activity, no callbacks are installed and nothing is presented.
        val activity = toolbarActivity ?: return

        /**
         * Payment details are collected through a setup intent
         */
        val intentConfiguration = PaymentSheet.IntentConfiguration(
            mode = PaymentSheet.IntentConfiguration.Mode.Setup(
                currency = currency
            )
        )

        /**
         * Configure the payment sheet appearance to match the app's theme colors
         */
        val colors = PaymentSheet.Colors(
            activity.primaryColor(),
            activity.backgroundColor(),
            activity.componentBackgroundColor(),
            activity.borderColor(),
            activity.borderColor(),
            activity.textColor(),
            activity.secondaryTextColor(),
            activity.textColor(),
            activity.secondaryTextColor(),
            activity.iconColor(),
            activity.colorRes(R.color.error)
        )

        // The same colors are used for light and dark mode
        val appearance = PaymentSheet.Appearance(
            colors,
            colors,
            PaymentSheet.Shapes(
                cornerRadiusDp = 8f,
                borderStrokeWidthDp = 1f
            ),
            PaymentSheet.Typography(
                sizeScaleFactor = 1f,
                fontResId = R.font.nunito
            ),
            PaymentSheet.PrimaryButton(
                colorsLight = PaymentSheet.PrimaryButtonColors(
                    null,
                    activity.buttonTextColor(),
                    activity.borderColor(),
                    onSuccessBackgroundColor = -1
                ),
                shape = PaymentSheet.PrimaryButtonShape(
                    cornerRadiusDp = 8f,
                    borderStrokeWidthDp = 1f
                )
            )
        )

        /**
         * Capture the client secret from the intent creation callback
         */
        var setupIntentClientSecret: String? = null

        // The key is read from PaymentConfiguration, which was set in onActivityCreated, rather
        // than from publishableKey. This keeps intent creation and retrieval on the same key the
        // sheet uses.
        val key = PaymentConfiguration.getInstance(activity).publishableKey

        wrapper.createIntentCallback = object : CreateIntentCallback {
            override suspend fun onCreateIntent(paymentMethod: PaymentMethod, shouldSavePaymentMethod: Boolean): CreateIntentResult {
                // On success, the first value is the setup intent's client secret. On failure, it
                // is the error text shown to the user.
                val (clientSecretOrError, result) = Dorderio.sharedPaymentRepository.setupIntent(currency, key)

                if (result is CreateIntentResult.Failure) {
                    logPurchaseResult(false, product, reason, price, currency)
                    // Failure UI and the onPaymentFailed hook run on the main dispatcher because
                    // this suspend callback is invoked by the Stripe SDK.
                    withContext(mainDispatcher) {
                        onPaymentFailed()
                        showError("setup_intent", clientSecretOrError)
                    }
                } else {
                    // Store the secret for later retrieval
                    setupIntentClientSecret = clientSecretOrError
                }

                return result
            }
        }

        wrapper.paymentSheetResultCallback = PaymentSheetResultCallback { paymentResult ->
            when (paymentResult) {
                is PaymentSheetResult.Canceled -> {
                    logPurchaseResult(false, product, reason, price, currency)
                    onPaymentCanceled()
                }
                is PaymentSheetResult.Failed -> {
                    logPurchaseResult(false, product, reason, price, currency)
                    onPaymentFailed()
                    showError("payment_sheet", formatPaymentError(paymentResult.error.toErrorString()))
                }
                is PaymentSheetResult.Completed -> {
                    // Completion only confirms the setup intent. The actual charge happens in pay,
                    // which receives the retrieved SetupIntent. Success is not logged here, so pay
                    // is responsible for reporting the outcome.
                    createStripe(key)?.retrieveSetupIntent(
                        setupIntentClientSecret!!,
                        callback = object : ApiResultCallback<SetupIntent> {
                            override fun onSuccess(result: SetupIntent) {
                                // pay is suspending, so it runs in the host's lifecycleScope. If
                                // the host is gone by now, pay is not called.
                                toolbarActivity?.lifecycleScope?.launch {
                                    pay(result)
                                }
                            }

                            override fun onError(e: Exception) {
                                logPurchaseResult(false, product, reason, price, currency)
                                onPaymentFailed()
                                showError("stripe", formatPaymentError(e.toErrorString()))
                            }
                        }
                    )
                }
            }
        }

        // These are read once into locals, so overridden getters are evaluated a single time per
        // presentation.
        val shippingDetails = shippingDetails
        var billingDetails = billingDetails

        // The sheet exists only after onActivityCreated succeeded. Otherwise the callbacks stay
        // installed but no sheet is shown.
        wrapper.paymentSheet?.let { paymentSheet ->

            // Payment methods requiring a shipping address are only allowed if shipping details are provided
            val allowsPaymentMethodsRequiringShippingAddress = shippingDetails != null

            // Delayed payment methods are enabled through the remote pricing configuration
            val allowsDelayedPaymentMethods = Dorderio.config
                ?.optJSONObject("pricing")
                ?.optBoolean("delayed${if (shippingDetails != null) "_shipping" else ""}_payment_methods") == true

            // When no billing details are supplied, defaults come from the stored email and
            // username, with empty values passed as null, and the country the user chose.
            if (billingDetails == null) {
                val addressDetails = PaymentSheet.Address(
                    country = userCountryCode()
                )

                billingDetails = PaymentSheet.BillingDetails(
                    address = addressDetails,
                    email = prefs().getStringPref("user_email").nullIfEmpty(),
                    name = prefs().getStringPref("username").nullIfEmpty()
                )
            }

            // The button label shows the price formatted in the purchase currency.
            val buyButtonLabel = resString(R.string.buy_for_s).format(currencyFormat(currency).format(price))

            /** ==================================================================================
             *                               Configure Google Pay Options
             *
             * The amount is given in the currency's smallest unit.
             */
            val googlePayConfiguration: PaymentSheet.GooglePayConfiguration? =
                if (isGooglePayEnabled() && !isGooglePayBlocked()) {
                    PaymentSheet.GooglePayConfiguration(
                        if (BuildConfig.BUILD_TYPE != "release" && !AppConfig.isBeta) {
                            PaymentSheet.GooglePayConfiguration.Environment.Test
                        } else {
                            PaymentSheet.GooglePayConfiguration.Environment.Production
                        },
                        "AU",
                        currency,
                        (10.0.pow(Currency.getInstance(currency).defaultFractionDigits) * price).roundToLong()
                    )
                } else {
                    null
                }

            paymentSheet.presentWithIntentConfiguration(
                intentConfiguration = intentConfiguration,
                configuration = PaymentSheet.Configuration(
                    merchantDisplayName = "Sample Merchant",
                    googlePay = googlePayConfiguration,
                    defaultBillingDetails = billingDetails,
                    shippingDetails = shippingDetails,
                    allowsDelayedPaymentMethods = allowsDelayedPaymentMethods,
                    allowsPaymentMethodsRequiringShippingAddress = allowsPaymentMethodsRequiringShippingAddress,
                    appearance = appearance,
                    primaryButtonLabel = buyButtonLabel,
                )
            )
        }
    }
}

/** A payment error as the user sees it: the message without the name of the exception it came from. */
internal fun formatPaymentError(error: String): String =
    error.substringAfter(": ", error).trim().ifEmpty { error }
