package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** The payment of a print order; [reference] identifies it with the payment provider. */
data class OrderPayment(
    @SerializedName("reference") var reference: String? = null
)
