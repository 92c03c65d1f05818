package com.dorderio.app.model

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.OverlayTransformation
import com.squareup.picasso.RequestCreator

/**
 * The products a design can be printed on. [type] is the product type of a print order and of a
 * template; [slug] names the product's overlay drawables ("tshirt_0_thumb") and images.
 */
enum class PrintProduct(val type: String, val slug: String) {
    BUSINESS_CARD("business_card", "business-card"),
    FLYER("flyer", "flyer"),
    POSTER("poster", "poster"),
    T_SHIRT("t_shirt", "t-shirt"),
    BAG("bag", "bag"),
    MUG("mug", "mug");

    /** Products printed onto an object show the design on the object's picture. */
    fun applyTo(requestCreator: RequestCreator, preview: Boolean = false): RequestCreator =
        if (this == T_SHIRT || this == BAG) requestCreator.transform(OverlayTransformation(this, 0, preview))
        else requestCreator

    /** As [applyTo], full size, with the product side that shows page [index] (0 for the front). */
    fun applyTo(requestCreator: RequestCreator, index: Int): RequestCreator =
        if (this == T_SHIRT || this == BAG) requestCreator.transform(OverlayTransformation(this, index, false))
        else requestCreator

    companion object {
        private const val IMAGES_PATH = "print/"

        /** The picture of a product type option, e.g. ".../print/products/t_shirt.png". */
        @JvmStatic
        fun productImageUrl(productType: String): String =
            "${AppConfig.JSON_STATIC_ASSETS_URL}${IMAGES_PATH}products/$productType.png"

        /** The picture of a variant of [productType]. */
        @JvmStatic
        fun subProductImageUrl(subProductType: String, productType: String): String =
            "${AppConfig.JSON_STATIC_ASSETS_URL}${IMAGES_PATH}products/$productType/$subProductType.png"

        /** The picture of a paper coating option. */
        @JvmStatic
        fun coatingImageUrl(coatingType: String): String =
            "${AppConfig.JSON_STATIC_ASSETS_URL}${IMAGES_PATH}coatings/$coatingType.png"
    }
}
