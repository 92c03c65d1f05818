package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/**
 * The business subscription: its products and what the offer names.
 */
object SubscriptionConfig {

    fun subscriptionSkus(): List<String> = listOf(AppConfig.BUSINESS_YEARLY_2, AppConfig.BUSINESS_MONTHLY_2)

    fun marketingMaterialCount(): Int = SupportContact.marketingMaterialCount

    fun teamMemberCount(): Int = SupportContact.teamMemberCount
}
