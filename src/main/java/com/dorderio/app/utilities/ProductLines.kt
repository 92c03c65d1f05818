package com.dorderio.app.utilities

/**
 * The store product ids of this product line (a plan id such as "pro_plus_annual_discount") among
 * [products]: whole product ids or parts of one such as ".weekly.". A discount line takes the
 * discounted products only, any other line the full-price ones; [products] themselves when
 * Pricing sells none of them.
 */
fun String.toProductIds(products: List<String>): List<String> {
    val discounted = contains("discount") || contains("offer")
    return Pricing.allSkus()
        .filter { sku -> products.any { sku == it || sku.contains(it) } }
        .filter { sku -> (sku.contains("discount") || sku.contains("offer")) == discounted || sku in products }
        .ifEmpty { products }
}
