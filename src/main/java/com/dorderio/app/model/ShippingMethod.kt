package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A way to ship a print order, as the print service quotes it: delivery time in days and price.
 */
data class ShippingMethod(
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("service_type") val serviceType: String? = null,
    @SerializedName("min_delivery_days") val minDeliveryDays: Int? = null,
    @SerializedName("max_delivery_days") val maxDeliveryDays: Int? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("print_order_uid") val printOrderUid: String? = null
) {
    /** Whether [other] is the same shipping option, as quoted for the same or an updated order. */
    fun matches(other: ShippingMethod?): Boolean =
        other != null && (uid != null && uid == other.uid || uid == null && serviceType == other.serviceType && name == other.name)
}
