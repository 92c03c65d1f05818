package com.dorderio.app.utilities

/**
 * Every subscription product of the app: the Pro+ plans and the business plans.
 */
object Subscriptions {
    val skus: List<String> get() = Pricing.allSkus() + SubscriptionConfig.subscriptionSkus()
}
