// Stand-in for Stripe Android's PaymentSheet (stripe-android, not served here): no card form can be shown or charged in this build, so every presentation ends as cancelled by the customer.
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.stripe.android.model.PaymentMethod
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch

class PaymentSheet private constructor(
    private val host: LifecycleOwner,
    private val createIntentCallback: CreateIntentCallback,
    private val resultCallback: PaymentSheetResultCallback,
) {
    constructor(activity: ComponentActivity, createIntentCallback: CreateIntentCallback, paymentResultCallback: PaymentSheetResultCallback) :
        this(activity as LifecycleOwner, createIntentCallback, paymentResultCallback)

    constructor(fragment: Fragment, createIntentCallback: CreateIntentCallback, paymentResultCallback: PaymentSheetResultCallback) :
        this(fragment as LifecycleOwner, createIntentCallback, paymentResultCallback)

    /**
     * Answers on the main thread. Without a test's confirmation the customer cancels; with one, the intent is created
     * through the app's callback: a created intent completes; a failure, as Stripe's sheet does, is no result of its
     * own (the sheet shows the failure's message and stays open), so the customer closes the sheet: cancelled.
     */
    fun presentWithIntentConfiguration(intentConfiguration: IntentConfiguration, configuration: Configuration? = null) {
        val confirmation = testConfirmation
        if (confirmation == null) {
            Handler(Looper.getMainLooper()).post { resultCallback.onPaymentSheetResult(PaymentSheetResult.Canceled) }
            return
        }

        host.lifecycleScope.launch {
            val result = when (createIntentCallback.onCreateIntent(confirmation, false)) {
                is CreateIntentResult.Success -> PaymentSheetResult.Completed
                is CreateIntentResult.Failure -> PaymentSheetResult.Canceled
            }
            resultCallback.onPaymentSheetResult(result)
        }
    }

    class IntentConfiguration(val mode: Mode) {
        sealed class Mode {
            class Setup(val currency: String? = null) : Mode()
        }
    }

    class Configuration(
        val merchantDisplayName: String,
        val googlePay: GooglePayConfiguration? = null,
        val defaultBillingDetails: BillingDetails? = null,
        val shippingDetails: AddressDetails? = null,
        val allowsDelayedPaymentMethods: Boolean = false,
        val allowsPaymentMethodsRequiringShippingAddress: Boolean = false,
        val appearance: Appearance? = null,
        val primaryButtonLabel: String? = null,
    )

    class GooglePayConfiguration(
        val environment: Environment,
        val countryCode: String,
        val currencyCode: String? = null,
        val amount: Long? = null,
    ) {
        enum class Environment {
            Production,
            Test,
        }
    }

    data class Address(
        val city: String? = null,
        val country: String? = null,
        val line1: String? = null,
        val line2: String? = null,
        val postalCode: String? = null,
        val state: String? = null,
    )

    data class BillingDetails(
        val address: Address? = null,
        val email: String? = null,
        val name: String? = null,
        val phone: String? = null,
    )

    class Appearance(
        val colorsLight: Colors,
        val colorsDark: Colors,
        val shapes: Shapes,
        val typography: Typography,
        val primaryButton: PrimaryButton,
    )

    class Colors(
        val primary: Int,
        val surface: Int,
        val component: Int,
        val componentBorder: Int,
        val componentDivider: Int,
        val onComponent: Int,
        val subtitle: Int,
        val placeholderText: Int,
        val onSurface: Int,
        val appBarIcon: Int,
        val error: Int,
    )

    class Shapes(val cornerRadiusDp: Float, val borderStrokeWidthDp: Float)

    class Typography(val sizeScaleFactor: Float, val fontResId: Int?)

    class PrimaryButton(
        val colorsLight: PrimaryButtonColors,
        val shape: PrimaryButtonShape,
    )

    class PrimaryButtonColors(
        val background: Int?,
        val onBackground: Int,
        val border: Int,
        val onSuccessBackgroundColor: Int = onBackground,
    )

    class PrimaryButtonShape(val cornerRadiusDp: Float? = null, val borderStrokeWidthDp: Float? = null)

    companion object {
        /** Set only by a test: the payment method a simulated customer confirms with. Null means the customer cancels. */
        @VisibleForTesting
        @JvmStatic
        @Volatile
        var testConfirmation: PaymentMethod? = null
    }
}
