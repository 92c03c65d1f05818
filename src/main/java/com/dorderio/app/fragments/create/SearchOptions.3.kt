package com.dorderio.app.fragments.create

import org.json.JSONObject

/**
 * Holds MarketplaceConfig, a data class, so two configs with equal type, roles, JSON and sets
 * compare equal and share a hash code. Equality of the JSONObject field is by reference, since
 * JSONObject does not override equals.
 */
interface SearchOptions {
    // Marketplace type, user roles, provider settings and the collection and model sets.
    data class MarketplaceConfig(
        val type: String,
        val userRoles: Set<String>,
        val marketplaceConfig: JSONObject,
        val supportedProviders: Map<String, List<String>>,
        val preselectedProviders: Set<String>,
        val allRoyaltyFreeCollections: Set<String>,
        val allLegacyCollections: Set<String>,
        val allFreeModels: Set<String>,
        val allPaidModels: Set<String>,
        val allSubscriptionModels: Set<String>,
        val allUpsellModels: Set<String>,
        val allUpsoldModels: Set<String>,
        val allLegacyModels: Set<String>,
        val royaltyFree: Set<String>,
        val rightsManaged: Set<String>,
        val free: Set<String>,

        val paid: Set<String>,

        val subscription: Set<String>,

        val upsell: Set<String>
    )

}
