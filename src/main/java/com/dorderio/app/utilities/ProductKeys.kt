/*
 * These companion constants are shared string keys, read as ProductKeys.NAME without an instance.
 */
package com.dorderio.app.utilities

interface ProductKeys {
    companion object {
        const val PRODUCT_LINE_KEY = "PRODUCT_LINE"
        const val FULL_PRICE_PRODUCT_LINE_KEY = "FULL_PRICE_PRODUCT_LINE"
        const val FROM_REDIRECT_KEY = "FROM_REDIRECT"
        const val OFFER_KEY = "OFFER"
    }
}
