/*
 * Gson-mapped price quote with optional product, shipping and tax amounts; the raw currency stays
 * private, and currencyCode returns it formatted, or null when absent.
 */
package com.dorderio.app.model

import com.dorderio.core.util.formatCurrencyCode
import com.google.gson.annotations.SerializedName

data class Quote(
  @SerializedName("promise_uid")
  val uid: String? = null,
  @SerializedName("currency")
    private val currencyCodeRaw: String? = null,
  @SerializedName("product_price")
    val product: Double? = null,
  @SerializedName("shipping_price")
    val shipping: Double? = null,
  @SerializedName("vat_amount")
    val tax: Double? = null
) {
  val currencyCode get() = currencyCodeRaw?.let { formatCurrencyCode(it) }
}
