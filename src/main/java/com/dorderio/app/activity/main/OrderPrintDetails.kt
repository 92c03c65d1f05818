/*
 * Extension functions on PrintOrder that merge order options, work out the total price and fill
 * the TextViews of an order summary. bindQuantityAndDescription turns the chosen options into a
 * title and a comma-style description. bindPriceDetails fills the price rows from the order's
 * quote, the shipping method and the discount. Its total comes from calculateTotalPrice, which
 * uses applyDiscount. The functions keep no state of their own and read only the order's quote,
 * options and countryCode.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.businesscards.R
import com.dorderio.core.base.currentLocale
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.localizeInt
import com.dorderio.core.base.resourceIdentifier
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.percentSign

import java.util.concurrent.CancellationException

// Fills every option the updated order lacks with the value from this order
fun PrintOrder.copyMissingFields(updatedOrder: PrintOrder) {
    if (updatedOrder.subProductType == null) updatedOrder.subProductType = subProductType
    if (updatedOrder.coatingType == null) updatedOrder.coatingType = coatingType
    if (updatedOrder.colorType == null) updatedOrder.colorType = colorType
    if (updatedOrder.size == null) updatedOrder.size = size
    if (updatedOrder.paperSize == null) updatedOrder.paperSize = paperSize
    if (updatedOrder.paperType == null) updatedOrder.paperType = paperType
    if (updatedOrder.sideType == null) updatedOrder.sideType = sideType
    if (updatedOrder.quantity == null) updatedOrder.quantity = quantity
}

/**
 * Keeps the share left after the percent is taken off, e.g. 200.0 with 15 gives 200 * 85 / 100 =
 * 170.0; a percent of 0 leaves the value unchanged.
 */
fun Double.applyDiscount(discountPercent: Int): Double = this * (100 - discountPercent) / 100.0

/**
 * Returns null without a quote, a product price or a shipping method, while a missing tax or
 * shipping price counts as 0. The discount covers product plus tax but not shipping, e.g. product
 * 100, tax 20, 10% off, shipping 5 gives 120 * 0.9 + 5 = 113.0.
 */
fun PrintOrder.calculateTotalPrice(shippingMethod: ShippingMethod?, discountPercent: Int): Double? {
    val orderQuote = quote ?: return null
    val productPrice = orderQuote.product ?: return null
    shippingMethod ?: return null

    return (productPrice + (orderQuote.tax ?: 0.0)).applyDiscount(discountPercent) + (shippingMethod.price ?: 0.0)
}

@SuppressLint("SetTextI18n")
fun PrintOrder.bindQuantityAndDescription(
    tvQuantity: TextView,
    tvDescription: TextView
) {
    // The first option appended goes in as it is, and each later one is wrapped in the
    // syntax_enumeration pattern.
    val details = with(StringBuilder()) {
        var simplifiedTitle = false
        // Product types that have their own sub product type string get a short "quantity × product" title
        val newTitle: String? = if (productType != null) {
            try {
                // Hyphens in productType become underscores to form a string resource name, and an
                // identifier of 0 means no such resource, so the plural "copies" title is used
                // instead.
                if ("order_printsub_product_type${productType!!.replace('-', '_')}".resourceIdentifier("string") == 0)
                    null
                else {
                    // In this mode the description starts with the sub product type, and the
                    // product, sub product and side entries further down are skipped.
                    simplifiedTitle = true
                    PrintOptions.Type.SUB_PRODUCT_TYPE.displayName(subProductType, countryCode)?.let { append(it) }
                    "${PrintOptions.Type.QUANTITY.displayName((quantity ?: 0).toString(), countryCode)} × ${PrintOptions.Type.PRODUCT_TYPE.displayName(productType, countryCode)}"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine still stops; any other
                // error is logged and leaves the title null.
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
        } else
            null

        tvQuantity.text = newTitle ?: getQuantityStringWithArgs(R.plurals.p_copies, quantity ?: 0)

        if (!simplifiedTitle) {
            PrintOptions.Type.PRODUCT_TYPE.displayName(productType, countryCode)?.let { append(it) }
            PrintOptions.Type.SUB_PRODUCT_TYPE.displayName(subProductType, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        }
        PrintOptions.Type.SIZE.displayName(size, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        PrintOptions.Type.PAPER_SIZE.displayName(paperSize, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        PrintOptions.Type.PAPER_TYPE.displayName(paperType, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        PrintOptions.Type.COATING_TYPE.displayName(coatingType, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        PrintOptions.Type.COLOR.displayName(colorType, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }
        // Side type is listed only in the full description, not under the short title.
        if (!simplifiedTitle)
            PrintOptions.Type.SIDE_TYPE.displayName(sideType, countryCode)?.let { append(getStringWithArgs(R.string.syntax_enumeration, it)) }

        toString()
    }

    tvDescription.text = details
}

@SuppressLint("SetTextI18n")
fun PrintOrder.bindPriceDetails(
    shippingMethod: ShippingMethod?,
    discountCode: String? = null,
    discountPercent: Int,
    tvProductPrice: TextView,
    tvDiscountAmount: TextView,
    tvDiscount: TextView,
    tvTaxAmount: TextView,
    tvTax: TextView,
    tvShippingMethod: TextView,
    tvShippingPrice: TextView,
    tvShippingTime: TextView,
    vararg tvPrice: TextView
) {
    // The formatter is built even without a quote, so every amount below uses the quote's
    // currency.
    val format = currencyFormat(quote?.currencyCode)

    tvProductPrice.text = quote?.product?.let { format.format(it) }

    val hasDiscountCode = discountCode != null
    (tvDiscountAmount.parent as? View)?.isVisible = hasDiscountCode
    tvDiscount.isVisible = hasDiscountCode && discountPercent > 0

    // With no positive percent the amount view shows the code text itself. Otherwise it shows
    // minus that share of the product price alone, e.g. product 80 at 25% gives -20.
    tvDiscountAmount.text = if (discountPercent <= 0) discountCode else quote?.product?.let { format.format(-it * discountPercent / 100) }
    tvDiscount.text = discountCode?.let {
        getStringWithArgs(R.string.s1_s2_in_brackets, "${localizeInt(-discountPercent)}${percentSign(currentLocale())}", discountCode)
    }

    // The tax row shows only for a product price and a tax above 0. Its rate is tax / product *
    // 100 with one decimal, e.g. 19 on 100 gives 19.0, and the amount shown is the discounted tax.
    // Without a quote the visibility is left as it was.
    tvTaxAmount.text = quote?.let { orderQuote ->
        val hasTax = orderQuote.product != null && orderQuote.tax != null && orderQuote.tax!! > 0.0
        (tvTaxAmount.parent as? View)?.isVisible = hasTax
        tvTax.isVisible = hasTax
        if (hasTax && orderQuote.tax != null) {
            tvTax.text = if (orderQuote.product != null)
                "${"%.1f".format(orderQuote.tax!! / orderQuote.product!! * 100.0)}${percentSign(currentLocale())}"
            else
                null
            format.format(orderQuote.tax!!.applyDiscount(discountPercent))
        } else
            null
    }

    // Without a shipping method the generic delivery label and a "--" price are shown.
    tvShippingMethod.text = shippingMethod?.name ?: getStringRes(R.string.delivery)
    tvShippingPrice.text = shippingMethod?.let { format.format(it.price ?: 0.0) } ?: "--"
    // A range is used only when both day counts exist and differ, with maxDeliveryDays choosing
    // the plural form; otherwise min, then max, then 0 days.
    tvShippingTime.text = shippingMethod?.run {
        getStringWithArgs(
            R.string.shipping_s_in_brackets,
            if (minDeliveryDays != null && maxDeliveryDays != null && minDeliveryDays != maxDeliveryDays)
                getQuantityStringWithArgs(R.plurals.p_d2_to_d1_days, maxDeliveryDays!!, minDeliveryDays!!)
            else
                getQuantityStringWithArgs(R.plurals.p_days, minDeliveryDays ?: maxDeliveryDays ?: 0)
        )
    }
    tvShippingTime.isVisible = shippingMethod != null

    // Every view passed in tvPrice gets the same formatted total, or "--" when calculateTotalPrice
    // returns null.
    val totalPrice = calculateTotalPrice(shippingMethod, discountPercent)?.let { format.format(it) } ?: "--"

    for (tv in tvPrice)
        tv.text = totalPrice
}
