package com.dorderio.app

/**
 * App-wide constants: the subscription product lines and store products, the hosts of the search
 * and render services, and keys of remote settings.
 */
object Constants {
    /** Subscription product lines; the part before "_" names the billing period. */
    const val PRODUCT_LINE_WEEKLY = "weekly_v4"
    const val PRODUCT_LINE_MONTHLY = "monthly_v4"
    const val PRODUCT_LINE_YEARLY = "yearly_v4"
    const val PRODUCT_LINE_OFFER = "offer_v4"

    /** Store products of the subscriptions (those the app asks the store for); the part before the last "." names the plan. */
    val SKU_WEEKLY: String get() = AppConfig.weeklyProductId
    val SKU_MONTHLY: String get() = AppConfig.monthlyProductId
    val SKU_YEARLY: String get() = AppConfig.yearlyProductId

    /** Remote setting listing the products whose owners get no free trial. */
    const val freeTrialExclusionsKey = "free_trial_exclusions"

    /** Owners of the yearly plan get no free trial unless the setting says otherwise. */
    val freeTrialExclusionDefault: String get() = SKU_YEARLY

    /** Campaign of the trial offered with AI credits. */
    const val aiTrialCampaign = "ai_trial"

    val isDebugBuild: Boolean
        get() = BuildConfig.DEBUG

    /** Base of the backend API. */
    val apiUrl: String
        get() = AppConfig.apiUrl

    /** Base of the element search ("api/search…"), on the web app's host. */
    val searchApiUrl: String
        get() = AppConfig.baseUrl

    /** Host of the server-side rendering of designs. */
    val renderHost: String
        get() = AppConfig.apiUrl
}
