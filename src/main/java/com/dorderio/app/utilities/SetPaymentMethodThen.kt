package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

private suspend inline fun SubscriptionIab.setPaymentMethodThen(paymentMethod: PaymentMethod?, andDo: (() -> Unit)?) {
    refreshSubscriptionState()
    setPaymentMethod(paymentMethod)
    andDo?.invoke()
}
