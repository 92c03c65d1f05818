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

    /** Store products of the subscriptions; the part before the last "." names the plan. */
    const val SKU_WEEKLY = "pro_weekly.1"
    const val SKU_MONTHLY = "pro_monthly.1"
    const val SKU_YEARLY = "pro_yearly.1"

    /** Remote setting listing the products whose owners get no free trial. */
    const val freeTrialExclusionsKey = "free_trial_exclusions"

    /** Owners of the yearly plan get no free trial unless the setting says otherwise. */
    const val freeTrialExclusionDefault = SKU_YEARLY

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
