package com.dorderio.app.fragments.create

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.core.base.ScreenDescriptor
import org.json.JSONObject

interface SearchOptions {
    fun setPaidOnly(paidOnly: Boolean)

    val String.type: String

    /**
     * lastPage is the last page already fetched, used with limit to ask for the next one.
     */
    fun fetchResultsPage(
        searchQuery: String,
        limit: Int,
        lastPage: Int
    ): String

    fun refresh()

    val options: ProjectActionHandlerE?

    val enabledProviders: Set<String>

    fun setEnabledProviders(value: Set<String>)

    val selectedProviders: Set<String>

    fun setSelectedProviders(value: Set<String>)

    fun reset()

    val searchType: String

    fun setRecentProviders(value: Set<String>)

    fun Licenseable.isAvailable(notIncludedInSubscription: Boolean): Boolean

    /**
     * Returns Unit? rather than Unit, so a caller can get null back instead of a result.
     */
    fun onProvidersLoaded(): Unit?

    fun <T : LibraryAsset> Collection<Licenseable>.filterAssets(
        assetClass: Class<T>
    ): List<Licenseable>

    fun setOptions(options: ProjectActionHandlerE?)

    val recentProviders: Set<String>

    val searchQuery: String

    fun setHiddenProviders(value: Set<String>)

    fun setCompanyOnly(companyOnly: Boolean)

    val isPro: Boolean

    val searchLanguage: String

    fun resetFilters()

    val activity: ComponentActivity?

    val isSubscribed: Boolean

    val isInCompany: Boolean

    val pagingState: ScreenDescriptor

    fun addPendingCollections(
        ifPartOf: Collection<String>?,
        legacyCollections: Collection<String>?
    )

    val isLoading: Boolean

    val enabledByDefaultProviders: Set<String>

    fun setProviderFilter(filter: String?)

    fun setSearchQuery(searchQuery: String)

    val searchEngine: String

    val supportedProviders: Map<String, List<String>>

    fun createOptions(allSupportedProviders: Map<String, List<String>>, marketplaceConfig: JSONObject?): ProjectActionHandlerE?

    fun markProvidersLoaded()

    fun hasMorePages(): Boolean

    fun setSearchType(searchType: String)

    fun onEventMainThread(event: BusEvent)

    val String.model: String

    fun areProvidersLoaded(): Boolean

    fun restoreState(savedInstanceState: Bundle?, arguments: Bundle?)

    fun fetchProviders(callback: (Boolean) -> Unit)

    fun getCollectionId(): String?

    val String.collection: String

    val searchTerm: String

    val isPaidOnly: Boolean

    fun setLoading(isLoading: Boolean)

    /**
     * When propagateToSiblings is true the new query is meant for other search screens as well as
     * this one; a null query carries no new text.
     */
    fun updateSearchQuery(propagateToSiblings: Boolean, newSearchQuery: String?)

    /**
     * Pairs the hook run once providers load with the callback that receives the load result, so
     * both can wait in pendingCallbacks together.
     */
    class PendingProvidersCallback(
        val onProvidersLoaded: () -> Unit,
        val callback: (Boolean) -> Unit
    )

    companion object {
        const val SHUTTERSTOCK_PROVIDER = "sstk"
        const val PIXABAY = "pixabay"
        const val PHOTODEXIA = "photodexia"
        const val UNSPLASH = "unsplash"
        const val GOOGLE = "google"
        const val NOUN_PROJECT = "noun_project"
        const val FREE = "free"
        const val ONEOFF = "oneoff"
        const val SUBSCRIPTION = "subscription"
        // The name does not match the string; compare against the constant, not the literal, when
        // checking this value.
        const val EMPTY_VALUE = "pro"
        const val NO_SHUTTERSTOCK = "_no_shutterstock"

        // Prefix that marks a provider entry as belonging to a company.
        const val COMPANY_PREFIX = "_company_"

        // Shared by every implementation through the companion, so one load marks providers as
        // loaded for all search screens.
        var providersLoaded = false

        // Callbacks waiting for the providers to finish loading
        val pendingCallbacks: MutableList<PendingProvidersCallback> = ArrayList()
    }
}
