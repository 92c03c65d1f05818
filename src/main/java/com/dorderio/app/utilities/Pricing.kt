package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes

/**
 * The Pro+ subscriptions sold in this app.
 */
object Pricing {

    /**
     * Weekly, monthly and yearly products, with their discounted variants.
     */
    fun allSkus(): List<String> = listOf(
        AppConfig.weeklyProductId,
        AppConfig.monthlyProductId,
        AppConfig.monthlyOfferProductId,
        AppConfig.yearlyProductId,
        AppConfig.yearlyOfferProductId
    )

    fun planName(): String = getStringRes(R.string.pro_plus)
}
