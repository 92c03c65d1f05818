/*
 * Resolves the web address where the user manages billing, falling back to a help-center page.
 * With remote config on, it reads an environment-keyed entry from the remote pricing config.
 * Otherwise it lists the user's teams and sends one batched request for the payment profiles of
 * eligible companies plus the user's own profile. On a 207 reply it turns the first batch result's
 * active account into a URL taken from the remote pricing config. The private helpers build each
 * company request and pick the account URL.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.allowsProBilling
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.useRemoteConfig
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import org.json.JSONObject

suspend fun Repository.fetchBillingManagementUrl(): String? {
    val defaultUrl = "${SupportContact.helpCenterBaseUrl() ?: "https://help.studio.example/"}plans-billing"

    return if (useRemoteConfig) {
        configRepository.fetchRemote(true)?.first
            ?.optJSONObject("pricing")
            ?.optJSONObject("billing_management_url")
            ?.let {
                // Flags are checked in order, so prod wins if several are set; the key becomes
                // e.g. "fluer_live".
                val urlEnv = when {
                    AppConfig.prod -> "live"
                    AppConfig.staging -> "build"
                    AppConfig.testing -> "qa"
                    else -> "dev"
                }
                // getString throws if the key for this environment is absent, instead of falling
                // back to defaultUrl.
                it.getString("fluer_$urlEnv")
            } ?: defaultUrl
    } else {
        val companies = api.fetchTeams(sharedWorkspace = true, owner = false).result as JSONArray?
        if (companies == null)
            defaultUrl
        else
        {
            // Each call is a path, method and body triple; the user's own profile request is
            // appended after all company requests.
            val t2 = api.requestMultiple<JSONArray>(
                calls = companies.mapJsonArrayTo(ArrayList()) {
                    paymentProfilesRequest(it)
                } + Triple("payment/profiles/me", MethodType.GET, Unit),
                baseUrl = AppConfig.businessApiUrl
            )

            // 207 Multi-Status
            (if (t2.second.status == 207) {
                // This return leaves the whole function with null, not defaultUrl, when the config
                // lacks billing URLs.
                val billingUrls = configRepository.fetchRemote(true)?.first
                    ?.optJSONObject("pricing")
                    ?.optJSONObject("billing_management_url")
                    ?: return null
                // Only the first batch result's mapped value is used, even when it is null.
                t2.first.asSequence().map { findAccountUrl(billingUrls, it as ApiResult<*>) }.firstOrNull()
            } else
                null) ?: defaultUrl
        }
    }
}

private fun paymentProfilesRequest(item: JSONObject) =
    item.companyPaymentProfilesRequest()

private fun findAccountUrl(accounts: JSONObject, result: ApiResult<*>) =
    (result.result as JSONArray?)?.mapJsonArrayTo(ArrayList()) {
        it.findActiveAccountUrl(accounts)
    }?.firstOrNull()

/**
 * Companies with no id (optLong yields 0), a "workspace" plan, or no billing_details_update
 * permission get no request.
 */
private fun JSONObject.companyPaymentProfilesRequest() =
    optLong("id").takeIf { it != 0L && optStringOrNull("subscription_plan") != "workspace" }?.let { companyId ->
        optJSONObject("membership")
            ?.optJSONObject("permissions")
            ?.takeIf { it.optBoolean("billing_details_update") }
            ?.let {
                Triple(String.format("brand/companies/%s/paymentprofiles", companyId.toString()), MethodType.GET, Unit)
            }
    }

private fun JSONObject.findActiveAccountUrl(accounts: JSONObject): String? {
    val info = optJSONObject("info")

    // A missing info object passes the plan check, since its null plan name is not "pro".
    return if (optBoolean("is_active") && (info?.optString("plan_name") != "pro" || allowsProBilling()))
        // The profile's account name is the key looked up in the billing URL config.
        info?.optStringOrNull("account")?.let { accounts.optStringOrNull(it) }
    else
        null
}
