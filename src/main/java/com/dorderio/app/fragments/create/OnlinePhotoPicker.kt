/*
 * Runs a paged marketplace image search: each fetch sends the search text, page number, chosen
 * filters and cache key to searchOptionsUseCase, then replaces or extends the list with the
 * result. The search text comes from the "search_query" argument, or else from the last search
 * stored in user preferences for these search options. A "cmdNewSearchString" event replaces the
 * text, stores it and refreshes. Fetching only starts once withSearchProvidersAndLicenses reports
 * the providers loaded.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.domain.GetUpdatedLicensesUseCase
import com.dorderio.app.domain.SearchOptionsUseCase
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.putStringPref
import com.dorderio.core.util.toast
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Stock photo search: pages of marketplace images for the typed search text, filtered by the
 * providers, costs, collections and orientations chosen in the search options.
 */
@AndroidEntryPoint
class OnlinePhotoPicker : HiltMediaPickerBaseFragment(), SearchOptions {
    companion object {
        /** Images requested per page. */
        const val PAGE_SIZE = 40
    }

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var designRepository: DesignRepository

    @Inject
    lateinit var searchOptionsUseCase: SearchOptionsUseCase<Media>

    @Inject
    lateinit var updatedLicensesUseCase: GetUpdatedLicensesUseCase

    override val screen: Screen
        get() = Screen.ONLINE_PHOTO_PICKER

    override val hostActivity: ComponentActivity?
        get() = activity

    /**
     * This is state required by SearchOptions; every request passes searchType, the four selected
     * filter sets and marketplaceConfig as they are at that moment.
     */
    override var searchType: String = ""
    override var fixedSearchType: String? = null
    override var selectedProviders: MutableSet<String> = HashSet()
    override var selectedCosts: MutableSet<String> = HashSet()
    override var selectedCollections: MutableSet<String> = HashSet()
    override var selectedOrientations: MutableSet<String> = HashSet()
    override var workspaceForCustomization: String = ""
    override var automationFlow = false
    override var showSearchOptionsWhenReady = false
    override var filtersChanged = false
    override var marketplaceConfig: SearchOptions.MarketplaceConfig? = null

    /** The typed search text; empty when nothing was searched yet. */
    var searchQuery = ""

    /** Last page received for the current search. */
    private var lastPage = 0

    /** Results are cached per search options and search text. */
    override val dataKey: String
        get() = "${searchCacheKey}_search_$searchQuery"

    override fun refreshSearch() = refresh()

    override fun fetchItems(refresh: Boolean) {
        withSearchProvidersAndLicenses { loaded ->
            if (!loaded) {
                // Without providers and licenses no request is made, and the refresh indicator is
                // stopped.
                setRefreshing(false)
                return@withSearchProvidersAndLicenses
            }
            // Results for a search the user has left by now are dropped.
            val key = dataKey
            // A refresh starts over at page 1; otherwise the page after lastPage is asked for, so
            // lastPage 2 gives page 3.
            val page = if (refresh) 1 else lastPage + 1
            lifecycleScope.launch {
                val result = searchOptionsUseCase(
                    searchQuery,
                    key,
                    PAGE_SIZE,
                    page,
                    searchType,
                    selectedProviders,
                    selectedCosts,
                    selectedCollections,
                    selectedOrientations,
                    marketplaceConfig,
                    refresh,
                    isTablet,
                    items,
                    { dataKey }
                )
                // The key was captured before the launch, and dataKey changes with searchQuery. A
                // result for a search that has since been replaced, or one arriving after the view
                // is gone, therefore returns here before setItems, add or setRefreshing.
                if (key != dataKey || view == null) return@launch
                if (result == null) {
                    toast(R.string.error)
                } else {
                    // Only a page that arrived advances lastPage, so after a failed request the
                    // next fetch asks for the same page again.
                    lastPage = page
                    if (refresh) setItems(result) else add(result)
                }
                setRefreshing(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onSearchOptionsCreate(savedInstanceState, arguments)

        // The last search for these options is shown again.
        searchQuery = arguments?.getString("search_query")
            ?: userPrefs.getString("prefsKeyLastSearchFor_$searchOptionsId", "") ?: ""
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)

        onSearchOptionsEvent(event)

        if (event.command == "cmdNewSearchString") {
            val text = event.text.orEmpty()
            // Repeating the current text does nothing unless isEmpty() reports true, in which case
            // the same search runs again.
            if (text == searchQuery && !isEmpty()) return
            searchQuery = text
            // This is the same preference key onCreate reads, so reopening the picker with these
            // search options shows this search again.
            userPrefs.putStringPref("prefsKeyLastSearchFor_$searchOptionsId", text)
            refresh()
        }
    }
}
