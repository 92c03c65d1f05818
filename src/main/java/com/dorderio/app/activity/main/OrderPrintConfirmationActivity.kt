/*
 * Shows the confirmation screen for a placed print order. onCreate rebuilds a PrintOrder and a
 * ShippingMethod from JSON string extras, with one retry path for duplicate-key errors, and reads
 * the discount extras. It then calls super.onCreate and, on a fresh start, logs one analytics
 * event that summarizes the order with coarse buckets. setupViews reads those same fields to fill
 * the price, shipping and message views, and it wires a copy-on-tap order number field and a Done
 * button.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.gson
import com.dorderio.core.util.composerToApiCase
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.error
import com.dorderio.core.util.textInputLayout
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode

class OrderPrintConfirmationActivity : ToolbarActivity() {
    companion object {
        /**
         * Intent extra keys read in onCreate, so any screen that starts this activity must put the
         * discount values under these names.
         */
        const val DISCOUNT_CODE_KEY = "DISCOUNT_CODE"
        const val DISCOUNT_PERCENT_KEY = "DISCOUNT_PERCENT"
    }

    /**
     * Assigned in onCreate before super.onCreate. A missing or unparsable extra yields a default
     * PrintOrder() instead of leaving the field uninitialized.
     */
    lateinit var order: PrintOrder
    var discountCode: String? = null
    lateinit var shippingMethod: ShippingMethod
    /**
     * Zero is both the initial value and the fallback when the extra is absent, because onCreate
     * passes it as the default.
     */
    var discountPercent: Int = 0

    /**
     * Each view is looked up on first access only, with no locking, so these must be read on the
     * main thread after the layout is set.
     */
    private val quantityView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvQuantity) }
    private val descriptionView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }
    val productPriceView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvProductPrice) }
    val discountAmountView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDiscountAmount) }
    private val discountView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDiscount) }
    val taxAmountView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTaxAmount) }
    val taxView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTax) }
    val shippingMethodView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingMethod) }
    val shippingPriceView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingPrice) }
    val shippingTimeView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingTime) }
    private val priceView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPrice) }
    private val messageView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvMessage) }
    val orderNumberView: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.tvOrderNumber) }
    val doneButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bDone) }

    override val layoutId: Int get() = R.layout.activity_order_print_confirmation

    override fun onCreate(savedInstanceState: Bundle?) {
        // Decoding order: no extra gives PrintOrder(); a decode failure rethrows
        // CancellationException; a duplicate-key JsonSyntaxException gets one retry; any other
        // error is reported and becomes null, so the elvis default applies.
        order = intent.extras?.getString("argPrintOrder")?.let { printOrder ->
            runCatching {
                gson.fromJson<PrintOrder>(printOrder, PrintOrderTypeToken().type)
            }.onFailure { e ->
                if (e is CancellationException) throw e
            }.getOrElse { e ->
                val message = e.message

                // The duplicate-key case is recognised only by the exception's message text, so a
                // different message takes the plain error branch.
                if (e is JsonSyntaxException && message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException(
                        "Duplicate JSON key, falling back to remove duplicates and retry",
                        e
                    )
                    runCatching {
                        // The retry first parses into an untyped structure, serializes that
                        // structure back to JSON, then decodes it as PrintOrder with defaultGson
                        // instead of gson.
                        gson.fromJson(printOrder, object : TypeToken<Any>() {})?.let {
                            defaultGson.fromJson<PrintOrder>(toJsonString(it), PrintOrderTypeToken().type)
                        }

                    }.onFailure { e2 ->
                        if (e2 is CancellationException) throw e2
                    }.getOrElse { e2 ->
                        error(Exception("Extra ${PrintOrderTypeToken().type} cannot be deserialized from $printOrder", e2))

                        // Returning null here also ends in the PrintOrder() default below.
                        null
                    }
                } else {
                    error(Exception("Extra ${PrintOrderTypeToken().type} cannot be deserialized from $printOrder", e))
                    null
                }
            }
        } ?: PrintOrder()

        // Same decode and retry scheme as the order, but for the shipping method, falling back to
        // ShippingMethod().
        shippingMethod = intent.extras?.getString("argPrintShippingMethod")?.let { shippingMethod ->
            runCatching {
                gson.fromJson<ShippingMethod>(shippingMethod, object : TypeToken<ShippingMethod>() {}.type)
            }.onFailure { e ->
                if (e is CancellationException) throw e
            }.getOrElse { e ->
                val message = e.message

                if (e is JsonSyntaxException && message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException(
                        "Duplicate JSON key, falling back to remove duplicates and retry",
                        e
                    )
                    runCatching {
                        gson.fromJson(shippingMethod, object : TypeToken<Any>() {})?.let {
                            defaultGson.fromJson<ShippingMethod>(toJsonString(it), object : TypeToken<ShippingMethod>() {}.type)
                        }

                    }.onFailure { e2 ->
                        if (e2 is CancellationException) throw e2
                    }.getOrElse { e2 ->
                        error(Exception("Extra ${object : TypeToken<ShippingMethod>() {}.type} cannot be deserialized from $shippingMethod", e2))

                        null
                    }
                } else {
                    error(Exception("Extra ${object : TypeToken<ShippingMethod>() {}.type} cannot be deserialized from $shippingMethod", e))
                    null
                }
            }
        } ?: ShippingMethod()
        discountCode = intent.getStringExtra(DISCOUNT_CODE_KEY)
        // Reads the intent extra directly rather than through extras?., so an absent value keeps
        // the current 0.
        discountPercent = intent.getIntExtra(DISCOUNT_PERCENT_KEY, discountPercent)

        // The fields are filled before this call, so they are already set while the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState)

        // Logs only when there is no saved state, so a recreated activity, for example after
        // rotation, does not log the event a second time.
        if (savedInstanceState == null) { // Analytics
            with(Analytics) {
                // Every attribute falls back to "unknown" on null. size prefers order.size over
                // paperSize, and shipping_method prefers name over the converted serviceType.
                logEvent(
                    "Order print confirmed",
                    mapOf(
                        "country" to (order.countryCode ?: "unknown"),
                        "product" to (order.productType ?: "unknown"),
                        "sub_product" to (order.subProductType ?: "unknown"),
                        "size" to (order.size ?: order.paperSize ?: "unknown"),
                        "paper_type" to (order.paperType ?: "unknown"),
                        "coating_type" to (order.coatingType ?: "unknown"),
                        "color" to (order.colorType ?: "unknown"),
                        "side_type" to (order.sideType ?: "unknown"),
                        "copies" to when (order.quantity) {
                            // Quantities map to ranges: 250 gives "200-499", and 0 or any negative
                            // value gives "0-9".
                            null -> "unknown"
                            in Int.MIN_VALUE..9 -> "0-9"
                            in 10..19 -> "10-19"
                            in 20..49 -> "20-49"
                            in 50..99 -> "50-99"
                            in 100..199 -> "100-199"
                            in 200..499 -> "200-499"
                            in 500..999 -> "500-999"
                            in 1000..1999 -> "1000-1999"
                            in 2000..4999 -> "2000-4999"
                            in 5000..9999 -> "5000-9999"
                            else -> "10000+"
                        },
                        "shipping_method" to (shippingMethod.name
                            ?: shippingMethod.serviceType?.composerToApiCase()
                            ?: "unknown"),
                        "shipping_days" to when {
                            // With min 3 and max 5 the value is "3-5", with both equal to 2 it is
                            // "2", and if either is null it is "unknown".
                            shippingMethod.minDeliveryDays == null || shippingMethod.maxDeliveryDays == null -> "unknown"
                            shippingMethod.minDeliveryDays == shippingMethod.maxDeliveryDays -> "${shippingMethod.minDeliveryDays}"
                            else -> "${shippingMethod.minDeliveryDays}-${shippingMethod.maxDeliveryDays}"
                        },
                        "discount" to if (discountCode != null && discountPercent > 0) {
                            // A code with 15 percent logs "15", a code with 0 percent logs "y",
                            // and no code logs "n" whatever the percent.
                            discountPercent.toString()
                        } else {
                            if (discountCode != null) "y" else "n"
                        }
                    )
                )
            }
        }
    }

    /**
     * The thank-you message is built by joining two string resources with a space.
     */
    @SuppressLint("SetTextI18n")
    override fun setupViews(savedInstanceState: Bundle?) {
        order.bindQuantityAndDescription(quantityView, descriptionView)
        // The shipping method and discount values are passed together with the views that display
        // each part of the price.
        order.bindPriceDetails(
            shippingMethod,
            discountCode,
            discountPercent,
            productPriceView,
            discountAmountView,
            discountView,
            taxAmountView,
            taxView,
            shippingMethodView,
            shippingPriceView,
            shippingTimeView,
            priceView
        )
        messageView.text = "${getStringRes(R.string.thank_you_your_order_has_been_placed)} ${getStringRes(R.string.please_check_your_emails_for_order_confirmation_and_delivery_information)}"
        // The end icon is tinted only when customAccentColor is non-null and the field has a
        // TextInputLayout.
        customAccentColor?.let { accentColor ->
            orderNumberView.textInputLayout?.setEndIconTintList(ColorStateList.valueOf(accentColor))
        }

        orderNumberView.setText(itemExtra)
        // Copying happens on ACTION_UP only, and that event is consumed. Every other action
        // returns false so normal touch handling continues. itemExtra must be non-null by the time
        // the field is tapped.
        orderNumberView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                copyToClipboard(itemExtra!!, R.string.text_copied_to_clipboard, R.string.error)
                // Calling performClick from a touch listener keeps click and accessibility
                // handling consistent with a normal tap.
                v.performClick()
                true
            } else
                false
        }

        doneButton.setOnClickListener {
            // Done closes this screen and returns to whatever is below it on the back stack.
            finish()
        }
    }

    /**
     * A named TypeToken subclass keeps the generic PrintOrder type for Gson, and onCreate creates
     * a fresh instance each time it needs it.
     */
    private class PrintOrderTypeToken : TypeToken<PrintOrder>()
}
