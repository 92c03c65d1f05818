package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** The shipping method chosen for a print order, by the uid of its quote. */
data class OrderShipping(
    @SerializedName("uid") val uid: String? = null
)
