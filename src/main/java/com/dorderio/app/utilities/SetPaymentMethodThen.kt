/*
 * Updates the currency code, stores a non-null payment method, then runs the optional callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

private suspend inline fun SubscriptionIab.setPaymentMethodThen(paymentMethod: PaymentMethod?, noinline andDo: (() -> Unit)?) {
    updateCurrencyCode()
    paymentMethod?.let { this.paymentMethod = it }
    andDo?.invoke()
}
