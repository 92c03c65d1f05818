/*
 * Holds one print product price quote whose fields are filled from the JSON keys named in the Gson
 * annotations. clone builds a copy by serializing to JSON and parsing it back, retrying once
 * through an untyped parse when Gson reports a duplicate key. Compared with a PrintOrder, equality
 * checks quantity plus the print options in matchesOrder; compared with another PrintPricing it
 * checks all twelve fields, which also feed hashCode.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.lower
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

data class PrintPricing(
    @SerializedName("product_name")
    val productId: String? = null,
    @SerializedName("sub_product_type")
    val subProductType: String? = null,
    @SerializedName("coating_type")
    val coatingType: String? = null,
    @SerializedName("color_type")
    val color: String? = null,
    @SerializedName("size")
    val size: String? = null,
    @SerializedName("paper_format")
    val paperSize: String? = null,
    @SerializedName("paper_type")
    val paperType: String? = null,
    @SerializedName("side_type")
    val sideType: String? = null,
    @SerializedName("quantity")
    val quantity: Int? = null,
    /**
     * The [currencyCode] specific amount for a single unit of this print product.
     */
    @SerializedName("price_per_unit")
    val pricePerUnit: Double? = null,
    /**
     * The [currencyCode] specific amount for this product in this quantity.
     */
    @SerializedName("product_price")
    val price: Double? = null,
    /**
     * The currency code in which [pricePerUnit] and [price] are expressed.
     */
    @SerializedName("currency")
    val currencyCodeRaw: String? = null,
) : Cloneable {

    /**
     * Recomputed on every read from currencyCodeRaw through the lower extension; null whenever
     * currencyCodeRaw is null.
     */
    val currencyCode: String? get() = currencyCodeRaw?.lower

    val currency: String? get() = currencyCode

    val unitPrice: Double? get() = pricePerUnit

    /** The product this price is for, as the order's product uid */
    val priceId: String? get() = productId

    /**
     * Copies by a JSON round trip rather than field by field. CancellationException is always
     * rethrown; any other failure is passed to error and yields null, so if error returns, the !!
     * below throws a NullPointerException.
     */
    public override fun clone(): PrintPricing {
        val json = this@PrintPricing.toJson()
        val type: Type = PrintPricingTypeToken().type
        val result: PrintPricing? = try {
            gson.fromJson<PrintPricing>(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only a JsonSyntaxException whose message mentions a duplicate key gets the report
            // and retry; every other error goes straight to error.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    // Parsing into an untyped structure first drops the duplicate keys
                    gson.fromJson(json, UntypedTypeToken())?.let { gson.fromJson<PrintPricing>(it.toJson(), type) }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }
        return result!!
    }

    override fun equals(other: Any?): Boolean {
        // Comparing with a PrintOrder matches on quantity plus the print options. Another
        // PrintPricing compares on every field.
        val pricing = other as? PrintOrder
        return if (pricing == null) other is PrintPricing && fieldValues() == other.fieldValues() else quantity == pricing.quantity && matchesOrder(pricing)
    }

    /**
     * Built from the same list as PrintPricing-to-PrintPricing equality, so two such equal
     * instances share a hash.
     */
    override fun hashCode(): Int {
        return fieldValues().hashCode()
    }

    /**
     * Order matters: both equals and hashCode compare these values as a positional list.
     */
    private fun fieldValues(): List<Any?> = listOf(
        productId, subProductType, coatingType, color, size, paperSize,
        paperType, sideType, quantity, pricePerUnit, price, currencyCodeRaw,
    )

    /**
     * A null order, or any differing option, gives false. productId, quantity, prices and currency
     * are not compared here.
     */
    fun matchesOrder(order: PrintOrder?): Boolean = order?.let {
        subProductType == order.subProductType &&
        coatingType == order.coatingType &&
        color == order.colorType &&
        size == order.size &&
        paperSize == order.paperSize &&
        paperType == order.paperType &&
        sideType == order.sideType
    } == true
}
