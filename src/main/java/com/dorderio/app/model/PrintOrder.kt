/*
 * Models a print order: chosen product attributes, quantity, address ids, file, project, quote,
 * shipping and payment, with Gson field names. Alias properties read and write the same backing
 * fields, and the country code is stored lower-case but exposed upper-case. All pricing views
 * derive from one filter over the offered product options, recomputed on every access.
 * toJsonObject and clone both go through the JSON form from toJsonString.
 */
package com.dorderio.app.model

import com.dorderio.core.util.parse
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.toUpperCaseLocaleIndependent
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Every constructor field is nullable and defaults to null, so a partly filled order can be built
 * or parsed.
 */
data class PrintOrder(
    @SerializedName ("id"             ) val id                    : String? = null,
    @SerializedName ("product_uid"    ) var productId             : String? = null,
    @SerializedName ("country"        ) var countryCodeLowerCase  : String? = null,
    @SerializedName ("product_type"   ) var productType           : String? = null,
    @SerializedName ("sub_product_type") var subProductType       : String? = null,
    @SerializedName ("coating_type"   ) var coatingType           : String? = null,
    @SerializedName ("color_type"     ) var color                 : String? = null,
    @SerializedName ("size"           ) var size                  : String? = null,
    @SerializedName ("paper_format"   ) var paperSize             : String? = null,
    @SerializedName ("paper_type"     ) var paperType             : String? = null,
    @SerializedName ("side_type"      ) var sideType              : String? = null,
    @SerializedName ("quantity"       ) var quantity              : Int?    = null,
    @SerializedName ("recipient_address") var recipientAddressId  : Long?    = null,
    @SerializedName ("billing_address") var billingAddressId      : Long?    = null,
    @SerializedName ("file"           ) var fileUrl               : String? = null,
    @SerializedName ("options"        ) val options               : PrintOptions? = null,
    @SerializedName ("product_options") val pricing               : MutableList<PrintPricing>? = null,
    @SerializedName ("project"        ) val project               : Project? = null,
    @SerializedName ("quote"          ) var quote                 : Quote? = null,
    @SerializedName ("shipping"       ) var shipping              : OrderShipping? = null,
    @SerializedName ("payment"        ) var payment               : OrderPayment? = null
) : Cloneable {
    companion object Constants {
        const val UNIT = "cm"

        const val DEFAULT_MARGIN = 0.4
    }

    // Setting "DE" stores "de", and reading it back gives "DE"; null passes through unchanged both
    // ways.
    var countryCode: String?
        get() = countryCodeLowerCase?.toUpperCaseLocaleIndependent()
        set(value) {
            countryCodeLowerCase = value?.toLowerCaseLocaleIndependent()
        }

    val country: String? get() = countryCode

    var colorType: String?
        get() = color
        set(value) {
            color = value
        }

    /** The product uid of the chosen price */
    var pricingId: String?
        get() = productId
        set(value) {
            productId = value
        }

    val design: Project? get() = project

    val prices: MutableList<PrintPricing>? get() = pricing

    /** The quantities offered for the chosen options */
    val quantities: List<Int> get() = quantityOptions

    /** The prices per quantity for the chosen options */
    val priceTiers: List<PrintPricing>? get() = validProductOptions

    /** The price of the chosen options and quantity */
    val selectedPrice: PrintPricing? get() = matchingOption

    /**
     * Valid options that share the product id of the cheapest valid option.
     */
    private val sameSizeOptions: Sequence<PrintPricing>?
        get() {
            // Options without a quantity are dropped before matchesOrder decides which fit this
            // order.
            val validOptions = pricing?.asSequence()?.filter { it.quantity != null && it.matchesOrder(this) }
            // A missing price counts as Double.MAX_VALUE, so priced options win; with prices A:10,
            // B:8, A:12 the cheapest product id is B.
            val cheapestProductId = validOptions?.minByOrNull { it.price ?: Double.MAX_VALUE }?.productId
            // Continuing the example, only the B options remain; with no valid options the result
            // is an empty sequence.
            return validOptions?.filter { it.productId == cheapestProductId }
        }

    // The match is decided by PrintPricing.equals against this order, not by this class's equals.
    val matchingOption: PrintPricing? get() = sameSizeOptions?.find { it.equals(this) }
    // Gives an empty list rather than null when there is no pricing.
    val quantityOptions get() = sameSizeOptions?.mapNotNull { it.quantity }?.toList() ?: listOf()
    // Unlike quantityOptions, this is null when there is no pricing.
    val validProductOptions get() = sameSizeOptions?.toList()

    data class Project(
        @SerializedName("encoded_id"    ) var id     : String? = null,
        @SerializedName("pages"         ) val pages  : List<Long>? = null,
        @SerializedName("is_parsed_pdf" ) var pdf    : Boolean? = false,
        @SerializedName("thumbnails"    ) var thumbnails : List<String>? = null
    ) {
        var encodedId: String?
            get() = id
            set(value) {
                id = value
            }

        val encodedIdValue: String? get() = id

        val pageIds: List<Long>? get() = pages

        val pagesValue: List<Long>? get() = pages

        var parsedPdf: Boolean?
            get() = pdf
            set(value) {
                pdf = value
            }

        // A null flag counts as false.
        val isParsedPdf: Boolean get() = pdf == true
    }


    fun toJsonObject(): JSONObject {
        val o = JSONObject(toJsonString())
        // id, options and product_options are removed from the output.
        o.remove("id")
        o.remove("options")
        o.remove("product_options")

        // The keys are copied to a list first so that removing entries does not disturb the
        // iteration; only values whose string form is empty, such as "", are removed.
        for (k in o.keys().asSequence().toList())
            if (o.optString(k, "-").isEmpty())
                o.remove(k)

        // Only the project's encoded_id is dropped; its pages, flag and thumbnails stay.
        o.optJSONObject("project")?.remove("encoded_id")
        return o
    }

    // Because equals is declared here, super is Any's identity check, so two orders are equal only
    // if they are the same instance, unless the other object is a PrintPricing whose equals
    // accepts this order.
    override fun equals(other: Any?) =
        super.equals(other) || (other as? PrintPricing)?.equals(this) == true

    // This is the identity hash, matching the identity part of equals.
    override fun hashCode() = super.hashCode()

    // A JSON round trip yields a new object graph with new nested objects; the !! throws if parse
    // yields null.
    public override fun clone(): PrintOrder =
        parse<PrintOrder>(toJsonString())!!
}
