/*
 * Defines the payment flow for a single purchasable product on top of StripePayment: implementers
 * supply the product, amount, currency, reason and UI hooks, and the default methods handle
 * logging, the payment sheet and the server call. showPaymentSheet opens the sheet with the amount
 * and currency, and passes a returned setup intent to confirmPayment. processPayment sends either
 * that intent or the plain parameters through the shared payment repository on the background
 * dispatcher. It then routes the response to a success path or to one of several error paths.
 * Failure paths report onPaymentComplete(false) followed by onPaymentFailed before showing an
 * error or support dialog.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.core.os.bundleOf
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.describeResult
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.describeIntent
import com.dorderio.core.util.error
import com.dorderio.core.util.setVisibilityOf
import com.dorderio.core.util.verbose
import com.stripe.android.Stripe
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Currency

interface ProductPayment : StripePayment {
    fun onPaymentComplete(success: Boolean)

    /**
     * Returns whether the server response confirms a successful payment.
     */
    fun handleResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean

    fun onPaymentStarted()
    fun onPaymentFailed2()

    /**
     * Defaults to toolbarActivity; implementers may override it.
     */
    val activity: ToolbarActivity?
        get() = toolbarActivity

    override val billingDetails: PaymentSheet.BillingDetails?
        get() = null

    override val shippingDetails: AddressDetails?
        get() = null

    val product: String
    val amount: Double?
    val currency: String?
    val reason: String
    /**
     * Credits are off unless an implementer overrides this.
     */
    val isCreditsEnabled: Boolean
        get() = false

    /**
     * On success it sets a stored flag and refreshes cookies before logging. A null amount is
     * logged as -1.0 and a null currency as "USD".
     */
    fun logPurchase(success: Boolean) {
        if (success) {
            defaultPreferences().putBoolean2("prefsKeyMadePurchase", true)
            activity?.refreshCookies()
        }
        // Each property is read once into a local, so both loggers receive the same values.
        val flow = flow
        val product = product
        val amount = amount ?: -1.0
        val currency = currency ?: "USD"
        val reason = reason
        Analytics.logPurchase(success, flow, product, amount, currency, reason)
        // The positive-amount check keeps the -1.0 used for a missing amount out of this logger.
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
        if (success && amount > 0.0)
            FacebookPurchaseLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), bundleOf("flow" to flow, "product" to product, "reason" to reason))
    }

    fun logPaymentEvent() {
        // Uses the same fallbacks as logPurchase.
        Analytics.logCheckout(flow, product, amount ?: -1.0, currency ?: "USD", reason)
    }

    fun onResume() {
    }

    fun onPaymentPending() {
    }

    /**
     * Shown while the payment request runs and hidden once it returns.
     */
    val mainProgress: View?

    suspend fun processPayment(
        setupIntent: SetupIntent?,
        joParams: JSONObject,
        method: PaymentMethod = PaymentMethod.CARD,
        payingWithCredits: Boolean = false,
        payingOnlyWithCredits: Boolean = false
    ): Unit = withContext(backgroundDispatcher) {
        // Without an intent, only a credits-only payment has anything to send. Otherwise it
        // returns without calling any completion hook.
        if (setupIntent == null && !payingOnlyWithCredits)
            return@withContext

        if (mainProgress?.visibility != View.VISIBLE)
            mainProgress?.setVisibilityOf(View.VISIBLE)

        // With an intent it uses payWithSetupIntent; in the credits-only case just the parameters
        // are posted.
        val apiResult = if (setupIntent != null) {
            Dorderio.sharedPaymentRepository.payWithSetupIntent(
                setupIntent,
                joParams
            )
        } else Dorderio.sharedPaymentRepository.sendPayment(joParams)

        mainProgress?.setVisibilityOf(View.GONE)

        // Runs only from the usage dialog callback. A true result just reports failure. A false
        // result logs an exception, reports failure, and opens purchase support with reason
        // payment_issue, the request parameters, the HTTP status and any JSON response.
        fun onPaymentFailure(success: Boolean) {
            if (success) {
                onPaymentComplete(false)
                onPaymentFailed()
            } else {
                val failure = Exception(
                    "Process $method payment " +
                            "failed for ${setupIntent?.describeIntent}, status ${
                                describeResult(
                                    apiResult
                                )
                            }"
                )

                error(failure)
                onPaymentComplete(false)
                onPaymentFailed()

                activity?.showSupportDialog {
                    activity?.showSupport(Support.PURCHASE) {
                        with(it) {
                            put("reason", "payment_issue")
                            put("data", joParams)
                            put("http_status", apiResult.status)

                            (apiResult.result as? JSONObject)?.let {
                                put("response", it)
                            }
                        }
                    }
                }
            }
        }

        // Both conditions are needed: a 2xx response whose body handleResponse rejects falls
        // through to the error branches. For example, a 200 carrying a JSON "message" reaches the
        // message branch.
        if (apiResult.status < 300 && handleResponse(apiResult.result as? JSONObject, joParams)) {
            verbose("jsonResult: ${apiResult.result}")
            onPaymentComplete(true)
            // The HTTP status travels in count and the request parameters in label.
            BusEvent(
                "cmdNotifyPaymentSuccessful",
                product,
                count = apiResult.status,
                label = joParams.toString(),
                data = apiResult.result
            ).postDelayed()

            // The credits overlay is dismissed only on success.
            if (payingWithCredits)
                activity?.dismissPaymentOverlay()
        } else if (apiResult.retryable) {
            onPaymentComplete(false)
            onPaymentFailed()
            showCommonError(getStringRes(R.string.please_check_your_connection))
        } else if (apiResult.status == 400 && apiResult.result is String && (apiResult.result as String).replace("\"", "").isNotEmpty()) {
            val message =
                "Process $method payment failed for ${setupIntent?.describeIntent}, status ${apiResult.status} ${apiResult.result}"

            val failure = Exception(message)
            error(failure)
            onPaymentComplete(false)
            onPaymentFailed()

            // removeSurrounding strips only one matching pair of outer quotes, unlike the replace
            // in the condition.
            val jsonResult = (apiResult.result as String).removeSurrounding("\"")
            showCommonError(jsonResult, true)

            return@withContext
        } else if (apiResult.result is JSONObject && (apiResult.result as JSONObject).has("message")) {
            val message =
                "Process $method payment failed for ${setupIntent?.describeIntent}, status ${apiResult.status} ${apiResult.result}"

            val failure = Exception(message)
            error(failure)
            onPaymentComplete(false)
            onPaymentFailed()

            val jsonResult = (apiResult.result as JSONObject).getString("message")!!
            // A 400 shows the message as a common error; any other status goes to showError under
            // "stripe" with the parameters.
            if (apiResult.status == 400) {
                showCommonError(jsonResult, true)
            } else
                showError("stripe", jsonResult, joParams)

            return@withContext
        } else if (apiResult.result is String) {
            val message =
                "Process $method payment failed for ${setupIntent?.describeIntent}, status ${apiResult.status} ${apiResult.result}"

            val failure = Exception(message)

            error(failure)
            onPaymentComplete(false)
            onPaymentFailed()

            val jsonResult = (apiResult.result as String).removeSurrounding("\"")
            showError("stripe", jsonResult, joParams)

            return@withContext
        } else {
            // Reached for any other body, such as a JSON object without "message" or a null
            // result; the dialog's result picks the failure handling.
            activity.showUsageDialog { success: Boolean -> onPaymentFailure(success) }
        }
    }

    fun showPaymentSheet() {
        val amount = amount
        val currency = currency

        // If either amount or currency is null, nothing is shown. A null intent from the sheet
        // skips confirmation.
        if (amount != null && currency != null) {
            showPaymentSheet(product, reason, amount, currency) { setupIntent: SetupIntent? ->
                if (setupIntent != null) confirmPayment(setupIntent, currency)
            }
        }
    }

    override fun createStripe(key: String): Stripe? {
        return super.createStripe(key)
    }

    /**
     * Receives the intent and currency returned by the payment sheet.
     */
    suspend fun confirmPayment(setupIntent: SetupIntent, currency: String)
}
