/*
 * Runs the payment step of a print order: it holds the billing address, accepts a discount code
 * and takes payment through a Stripe payment sheet before opening the confirmation screen. Address
 * handling comes from OrderPrintAddressActivity and payment sheet handling from ProductPayment;
 * this class supplies what ProductPayment reads (amount, currency, key, billing and shipping
 * details) and calls both parents' lifecycle methods itself. The delivery address comes from the
 * intent or saved state and serves as the billing address unless the checkbox is ticked.
 * Submitting goes through validateAndSubmit to proceedWithOrder, which opens the sheet;
 * confirmPayment builds the order request, and handleResponse moves on when the reply carries an
 * id.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.activity.ToolbarActivity
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Server
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.PaymentRepository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ProductPayment
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.baseRequestJson
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.showGenericError
import com.dorderio.businesscards.R
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.clearError
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.error
import com.dorderio.core.util.getJson
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.onChange
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.putJson
import com.dorderio.core.util.reportIfNotDebug
import com.dorderio.core.util.showToast
import com.dorderio.core.util.toCurrencyCode
import com.dorderio.core.util.toJson
import com.dorderio.core.util.trimmedText
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import java.net.URLEncoder
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt
import org.json.JSONObject

class OrderPrintPaymentActivity : OrderPrintAddressActivity(), ProductPayment {

    val self get() = this

    // OrderPrintAddressActivity and ProductPayment both implement these; each part runs, the
    // activity first.
    override val toolbarActivity: ToolbarActivity get() = this

    override fun onResume() {
        super<OrderPrintAddressActivity>.onResume()
        super<ProductPayment>.onResume()
    }

    companion object {
        const val DELIVERY_ADDRESS_KEY = "DELIVERY_ADDRESS"
    }

    override val screenName = "Print"
    /**
     * Builds the product name from the order's paper size, paper type and coating; size X, paper Y
     * and coating Z give "print_size_X_paper_Y_coating_Z".
     */
    override val product: String
        get() {
            val productPrefix = "print" +
                    "_size_${order.paperSize}" +
                    "_paper_${order.paperType}" +
                    "_coating_${order.coatingType}"

            return productPrefix
        }
    override val flow: String
        get() = "cc"
    override val reason: String
        get() = screenName

    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    override val publishableKey: String
        get() = PaymentRepository.printStripeKey
    /**
     * Recomputed on each read from the order, the chosen shipping method and discountPercent, so
     * an accepted discount changes the charged amount.
     */
    override val amount: Double?
        get() = this@OrderPrintPaymentActivity.order.calculateTotalPrice(shippingMethod, discountPercent)

    override val layoutId: Int
        get() = R.layout.activity_order_print_payment

    /**
     * With the checkbox unticked the delivery address is the billing default; if the box is
     * ticked, or there is no delivery address, the parent's default is used.
     */
    override fun createDefaultAddress(): Address {
        return (if (isDifferentBillingAddressChecked) null else deliveryAddress) ?: super.createDefaultAddress()
    }

    /**
     * Looked up once on first use; the cast lets a missing view stay null instead of failing.
     */
    private val mainProgress2 by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.progressMain) as View? }
    override val mainProgress: View?
        get() = mainProgress2

    override val billingMode = true

    private val billingAddressCheckBox: CompoundButton by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.cbEnterBillingAddress) }
    val isDifferentBillingAddressChecked: Boolean
        get() = billingAddressCheckBox.isChecked
    /**
     * Where the order ships; set in onCreate from saved state or the "argPrintAddress" extra,
     * saved again in onSaveInstanceState, and used for the sheet's shipping details.
     */
    var deliveryAddress: Address? = null
    private val enterCodeButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bEnterCode) }
    private val applyDiscountButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bApplyDiscount) }
    private val discountCodeContainer: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.flDiscountCode) }
    private val discountCodeInput: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etDiscountCode) }

    /**
     * Hides the tapped button and shows the code field in its place.
     */
    private fun onEnterCodeClicked(v: View) {
        v.visibility = View.GONE
        discountCodeContainer.visibility = View.VISIBLE
    }

    /** No payment is running (its progress is not showing). */
    private fun canProceed(): Boolean = mainProgress?.visibility != View.VISIBLE

    /**
     * Does nothing unless a code was typed, the quote has a currency and no request is running;
     * the visible progress view blocks a second request until the reply arrives. The code is
     * URL-encoded into the path. A valid reply stores the code and the rounded percent (12.5
     * becomes 13) and refreshes the summary; a reply without valid=true marks the input as
     * invalid; no result at all gives the generic error.
     */
    private fun onApplyDiscountClicked(v: View?) {
        val code = discountCodeInput.trimmedText
        val currencyCode = order.quote?.currencyCode
        hideKeyboard(discountCodeInput)

        if (code.isNotEmpty() && !currencyCode.isNullOrEmpty() && canProceed()) {
            setProgressVisibility(View.VISIBLE)
            discountCodeInput.clearError()
            FirestarterK<JSONObject>(
                lifecycleScope,
                "payment/gateway/stripe/print/coupons/%s?only_coupons=true".format(URLEncoder.encode(code, "utf-8")) + "&currency=" + currencyCode,
                env = Server.apiUrl,
                method = MethodType.GET,
                doNotAppendCredentials = shouldSkipCredentials()
            ) {
                setProgressVisibility(View.GONE)
                val json = it.result

                if (json != null && json.optBoolean("valid")) {
                    discountCode = code
                    discountPercent = json.optDouble("percent_off", 0.0).roundToInt()
                    refreshOrderSummary()
                    showToast(R.string.validation_success)
                } else if (it.result != null) {
                    discountCodeInput.setErrorFromResource(R.string.invalid_discount_code)
                } else {
                    showGenericError()
                }
            }
        }
    }

    override fun onPaymentStarted() {
    }

    /**
     * Only a failure hides the progress; after a success it stays visible.
     */
    override fun onPaymentComplete(success: Boolean) {
        if (!success)
            setProgressVisibility(View.GONE)
    }

    override fun onPaymentFailed2() {
    }

    override fun onPaymentCanceled() {
    }

    /**
     * Applying an address to the order records only its id as the billing address id; a null
     * address clears it.
     */
    override fun PrintOrder.applyAddress(address: Address?) {
        billingAddressId = address?.id
    }

    /**
     * A reply id opens the confirmation screen with the order and shipping method as JSON, and
     * when that screen returns this one finishes with RESULT_OK. Without an id the purchase is
     * logged as failed, an error is shown and false is returned. shippingMethod must already be
     * set, as proceedWithOrder does.
     */
    override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean {
        val id = joResponse?.optStringOrNull("id")

        if (id != null) {
            startActivityWithCallback(
                intentFor<OrderPrintConfirmationActivity>(
                    "item" to id,
                    "argPrintOrder" to order.toJson(),
                    "argPrintShippingMethod" to shippingMethod!!.toJson()
                )
            ) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            logPurchase(false)
            showError("print_api", "missing_payment_confirmation_id", joResponse)
            return false
        }

        return true
    }

    /**
     * Built from the delivery address, not the billing one, and null when there is none; the name
     * joins first and last name with a space.
     */
    override val shippingDetails: AddressDetails?
        get() {
            val address = deliveryAddress ?: return null

            return AddressDetails(address = PaymentSheet.Address(address.city, address.countryCode, address.addressLine1, address.addressLine2, address.postcode, address.stateCode), name = "${address.firstName} ${address.lastName}", phoneNumber = address.phone)
        }

    /**
     * Uses the billing address held in address and, unlike the shipping details, includes its
     * email.
     */
    override val billingDetails: PaymentSheet.BillingDetails?
        get() {
            val address = address ?: return null

            return PaymentSheet.BillingDetails(
                address = PaymentSheet.Address(address.city, address.countryCode, address.addressLine1, address.addressLine2, address.postcode, address.stateCode),
                email = address.email,
                name = "${address.firstName} ${address.lastName}",
                phone = address.phone
            )
        }

    override val currency: String?
        get() = order.quote?.currencyCode

    /**
     * The order reference joins the order id and the shipping method's print order uid, so 42 and
     * "u1" give "42-u1"; proceedWithOrder opens the sheet only when that uid exists. discount_code
     * is sent only after a code was accepted.
     */
    override suspend fun confirmPayment(setupIntent: SetupIntent, currency: String) {
        processPayment(
            setupIntent,
            baseRequestJson()
                .put("order", "${order.id}-${shippingMethod!!.printOrderUid}")
                .put("currency", currency.toCurrencyCode())
                .apply {
                    discountCode?.let {
                        put("discount_code", it)
                    }
                }
        )
    }

    /**
     * With the checkbox ticked the parent validates the entered form; otherwise the current
     * address is used as it is, and nothing happens if it or the shipping method is missing.
     */
    override fun validateAndSubmit() {
        if (isDifferentBillingAddressChecked)
            super.validateAndSubmit()
        else {
            address?.let {
                if (shippingMethod != null)
                    proceedWithOrder(it, shippingMethod!!)
            }
        }
    }

    /**
     * Address autocomplete is offered only while a separate billing address is being entered.
     */
    override val autocompleteAvailable: Boolean
        get() = isDifferentBillingAddressChecked

    /**
     * Both values are stored first so later steps read them. Without a print order uid no payment
     * reference can be built, so this ends in a failed-purchase log and an error carrying the
     * order and the chosen method, not the sheet.
     */
    override fun proceedWithOrder(address: Address, shippingMethod: ShippingMethod) {
        this.address = address
        this.shippingMethod = shippingMethod

        if (shippingMethod.printOrderUid == null) {
            logPurchase(false)
            showError(
                "print_api", "missing_print_order_uid",
                JSONObject(order.toJson())
                    .put("user_selected_shipping_method", JSONObject(shippingMethod.toJson()))
            )
        } else {
            showPaymentSheet()
        }
    }

    /**
     * deliveryAddress is set before either parent's onCreate runs, so any override they reach
     * already sees it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored state takes precedence over the address passed in the intent
        deliveryAddress = savedInstanceState?.getJson<Address>(DELIVERY_ADDRESS_KEY)
            ?: intent.getJsonExtra<Address>("argPrintAddress")
        // ProductPayment's setup runs before the activity's own onCreate, and onActivityCreated
        // after it.
        onCreate()
        super<OrderPrintAddressActivity>.onCreate(savedInstanceState)
        onActivityCreated()

        // The screen view is tracked only on first creation, not after recreation.
        if (savedInstanceState == null)
            Analytics.trackScreen("Order print payment")
    }

    /**
     * Keeps the delivery address for onCreate to restore; without one the key is removed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val address = deliveryAddress
        if (address != null) {
            outState.putJson(DELIVERY_ADDRESS_KEY, address)
        } else {
            outState.remove(DELIVERY_ADDRESS_KEY)
        }
    }

    /**
     * Reverse of the resume order: the payment part is released before the activity's own
     * teardown.
     */
    override fun onDestroy() {
        super<ProductPayment>.onDestroy()
        super<OrderPrintAddressActivity>.onDestroy()
    }

    /**
     * The screen needs a billing address or the ticked checkbox, plus a shipping method; otherwise
     * each missing piece is reported outside debug builds, a generic error is shown and the
     * activity finishes.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if ((address != null || isDifferentBillingAddressChecked) && shippingMethod != null) {
            if (savedInstanceState == null)
                showAddress()

            // Any edit to the address or postcode field resubmits through validateAndSubmit.
            addressField.onChange { validateAndSubmit() }
            postcodeField.onChange { validateAndSubmit() }

            // A code applied earlier hides the entry button.
            enterCodeButton.visibility = if (discountCode != null) View.GONE else View.VISIBLE

            // Ticking loads saved addresses while protecting the recipient's address from
            // deletion; unticking makes the delivery address, or the default, the billing address
            // again.
            billingAddressCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fetchExistingAddresses(preventDeletionOfId = order.recipientAddressId)
                } else {
                    selectAddress2(deliveryAddress, false, false)
                    showAddress()
                }
            }
            enterCodeButton.setOnClickListener { onEnterCodeClicked(it) }
            applyDiscountButton.setOnClickListener { onApplyDiscountClicked(it) }
        } else {
            if (address == null && !isDifferentBillingAddressChecked)
                Exception("Address null in order print payment").reportIfNotDebug()
            if (shippingMethod == null)
                Exception("Shipping method null in order print payment").reportIfNotDebug()
            showGenericError()
            finish()
        }
    }

    override fun onAddressSelected(address: Address?, fromUserAction: Boolean) {
        selectAddress2(address, fromUserAction, isDifferentBillingAddressChecked)
    }

    /**
     * onAddressSelected passes fromUserAction as different, so a user's choice ticks the checkbox,
     * while passing false twice unticks it.
     */
    fun selectAddress2(address: Address?, different: Boolean, differentBillingAddressChecked: Boolean) {
        billingAddressCheckBox.isChecked = different || differentBillingAddressChecked
        // The current address is linked to the newly selected one before the selection, or a
        // default when nothing was selected, replaces it.
        this.address?.linkedAddressId = address?.id

        if (address == null)
            this.address = createDefaultAddress()
        else
            this.address = address

        showAddress()
    }

    override fun onAddressUpdated(address: Address?) {
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_shipping_method

    /**
     * Read from the "print" section of the app config; if the key is absent it is off on prod and
     * staging servers and on elsewhere, and a missing config or section means off.
     */
    override fun isGooglePayEnabled(): Boolean =
        Dorderio.config?.optJSONObject("print")?.optBoolean("google_pay_enabled", if (Server.prod || Server.staging) false else true) ?: false

}
