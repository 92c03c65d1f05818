// Stand-in for Stripe Android's AddressDetails (stripe-android, not served here).
package com.stripe.android.paymentsheet.addresselement

import com.stripe.android.paymentsheet.PaymentSheet

data class AddressDetails(
    val name: String? = null,
    val address: PaymentSheet.Address? = null,
    val phoneNumber: String? = null,
)
