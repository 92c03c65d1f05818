package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * The choices the server offers for a print order. Colors are listed per sub product type and
 * paper types per coating type.
 */
data class PrintOptions(
    @SerializedName("product_types") val productTypes: List<String>? = null,
    @SerializedName("sub_product_types") val subProductTypes: List<String>? = null,
    @SerializedName("coating_types") val coatingTypes: List<String>? = null,
    @SerializedName("colors") val colors: Map<String, List<String>>? = null,
    @SerializedName("sizes") val sizes: List<String>? = null,
    @SerializedName("paper_sizes") val paperSizes: List<String>? = null,
    @SerializedName("paper_types") val paperTypes: Map<String, List<String>>? = null,
    @SerializedName("side_types") val sideTypes: List<String>? = null,
    @SerializedName("shipping_methods") val shippingMethods: List<ShippingMethod>? = null
) {
    /** The kinds of option of a print order. */
    enum class Type {
        PRODUCT_TYPE, SUB_PRODUCT_TYPE, COATING_TYPE, COLOR, SIZE, PAPER_SIZE, PAPER_TYPE, SIDE_TYPE, QUANTITY;

        /**
         * The option value as shown to the user: "double_sided" reads "Double sided", sizes such
         * as "xl" upper-case, quantities as they are. Null stays null.
         */
        fun label(value: String?, country: String?): String? {
            if (value.isNullOrEmpty()) return value
            val locale = country?.let { Locale("", it.uppercase(Locale.ROOT)) }?.takeIf { it.country.isNotEmpty() } ?: Locale.getDefault()
            return when (this) {
                QUANTITY -> value
                SIZE, PAPER_SIZE -> value.uppercase(locale)
                else -> value.replace('_', ' ').replace('-', ' ').lowercase(locale)
                    .replaceFirstChar { it.titlecase(locale) }
            }
        }

        /** The option value for order summaries; the same text as [label]. */
        fun displayName(value: String?, countryCode: String?): String? = label(value, countryCode)
    }
}
