/*
 * Mixin for template screens with a search box: it holds the typed query, turns the format
 * categories and formats that match it into suggestion rows, and decides what tapping a row does.
 * getSuggestionsList builds the rows from FormatSection data, trimming them to the screen height
 * unless showAll is set. onStart asks refreshFromNetwork for data on the UI dispatcher when cached
 * formats are stale and the list was never loaded. onResume fetches the company in the app scope.
 * Tapping the "more" row sets suggestionsExpanded, reruns the query and reopens the drop down
 * after a short delay.
 */
package com.dorderio.app.fragments.create

import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isImpersonating
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPrintingEnabled
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.localizeDouble
import com.dorderio.core.base.localizeFloat
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.screenSizeDp
import com.dorderio.core.base.string
import com.dorderio.core.base.toDp
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.NETWORK
import com.dorderio.core.util.Search
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.UI
import com.dorderio.core.util.logThrowable
import com.dorderio.core.view.SearchView
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.app.fragments.create.Suggestions.NamedItem
import java.util.concurrent.CancellationException
import com.dorderio.core.base.recycler.Recycler

interface SearchableTemplates : Searchable {
    /**
     * Suggestion ids start with these prefixes and are joined with data, so a company category
     * becomes COMPANY, its company id, DOMAIN and its domain.
     */
    companion object {
        const val searchAllTemplatesId = "SEARCH_ALL_TEMPLATES"
        const val moreFormatsId = "MORE_FORMATS"
        const val companyId = "COMPANY"
        const val domainId = "DOMAIN"
        const val campaignId = "CAMPAIGN"
        const val formatId = "FORMAT"
    }

    /** The text typed into the search. */
    var searchQuery: String

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    val fragment: ScreenFragment

    /** Whether all formats are shown rather than those of the user's company. */
    val showAll: Boolean

    /** Whether the suggestions list shows every matching category. */
    var suggestionsExpanded: Boolean

    /** Whether the list was loaded since it was created. */
    fun wasRefreshed(): Boolean = ((this as? Recycler<*>)?.dataTimestamp ?: 0L) > 0L

    /**
     * voluntaryRefresh defaults to true only while the list has no load timestamp.
     */
    fun refreshFromNetwork(
        voluntaryRefresh: Boolean = !wasRefreshed(),
        showingSwipeRefreshIndicator: Boolean = false
    )

    /**
     * An empty query returns an empty list. extraOptions is the caller's list and gets the
     * search-all row and any "more" row added to it. Rows come as category and format matches,
     * then extraOptions at the end, or extraOptions first when the height limit is too small.
     */
    fun getSuggestionsList(
        query: String,
        formatCategories: List<FormatSection>,
        extraOptions: MutableList<NamedItem> = ArrayList(),
        showAllFormats: Boolean = true
    ): List<Any> {
        val list = ArrayList<Any>()

        if (query.isNotEmpty()) {
            if (!isLoggedIn || showAllFormats || isImpersonating)
                extraOptions +=
                    NamedItem(SearchableTemplates.searchAllTemplatesId, string(R.string.search_s_in_all_templates, "'$query'"), color = resolveColor(null, R.color.accent))

            // Number of suggestion rows of 48dp that fit in the available height
            val categoriesSquishLimit = if (showAll) {
                Int.MAX_VALUE
            } else {
                // Small portrait screens get a limit of 0, so extraOptions go first and the split
                // is lifted. Otherwise, for 700dp of height and a 56dp toolbar, (700 - 112) * 3 /
                // 5 / 48 gives 7 rows.
                if (!fragment.isLandscape() && fragment.isSmallScreen())
                    0
                else
                    (screenSizeDp.y - toDp(ToolbarActivity.toolbarHeight).toInt() * 2) * 3 / 5 / 48
            }

            // Company categories without a campaign whose name matches are keyed by company id and
            // domain.
            val catMatches = formatCategories
                .filter { it.campaignId == 0L && it.companyId != null && it.name.matchesText(query) }
                .mapTo(ArrayList()) {
                    NamedItem(SearchableTemplates.companyId + it.companyId + SearchableTemplates.domainId + it.domain, getCategoryTitle(it), selected = false)
                }

            // Campaign categories other than ALL, plus CUSTOM_FORMATS, whose name matches are
            // keyed by their stringId.
            catMatches += formatCategories
                .filter { (it.campaignId != 0L && it.stringId != "ALL" || it.stringId == "CUSTOM_FORMATS") && it.name.matchesText(query) }
                .map { NamedItem(SearchableTemplates.campaignId + it.stringId, getCategoryTitle(it), selected = false) }

            // Single formats are listed from every category but PRINTABLE_FORMATS whose name or
            // any format matches. Only the matching formats of that category are taken.
            catMatches += formatCategories
                .filter { it.stringId != "PRINTABLE_FORMATS" && it.isQueryMatch(query) }
                .flatMap { category ->
                    category.formats
                        .filter { it.matchesFormat(query) }
                        .map {
                            NamedItem(SearchableTemplates.formatId + it.stringId, getFormatCategoryLabel(it, category), selected = false)
                        }
                }

            // One row is reserved for the category matches when there are any.
            val s = if (catMatches.isNotEmpty()) 1 else 0

            var splitIndex = categoriesSquishLimit

            // If the limit leaves no room beyond extraOptions and that reserved row, extraOptions
            // lead and every match is shown.
            if (splitIndex <= extraOptions.size + s) {
                list.addAll(extraOptions)
                splitIndex = Int.MAX_VALUE
            }

            // With a limit of 7, one extra option and 10 matches, "more" is inserted first, 7 - 2
            // = 5 matches are kept, and the two extra rows follow, giving 7 rows.
            if (catMatches.size + extraOptions.size > splitIndex) {
                extraOptions.add(0, NamedItem(SearchableTemplates.moreFormatsId, string(R.string.more)))
                list.addAll(catMatches.take(splitIndex - extraOptions.size))
            } else
                list.addAll(catMatches)

            // showAll lists all matches with extraOptions after them.
            if (splitIndex < Int.MAX_VALUE || showAll)
                list.addAll(extraOptions)
        }

        return list
    }

    fun onStart() {
        // Only a fragment that is not hosted inside another one starts the refresh.
        if (fragment.parentHost == null) {
            fragment.activity?.lifecycleScope?.launch(NETWORK) {
                val pager = this@SearchableTemplates as? PagerScreenFragment

                // Refreshes only when not inside a pager, or the pager is still initializing, and
                // nothing was loaded yet. The formats must also be stale, or printing is on with
                // neither a saved paper unit nor a cached unit filter.
                if ((pager == null || pager.isInitializing) && !wasRefreshed() &&
                    (Dorderio.formatsRepository.isStale() ||
                        isPrintingEnabled && !userPrefs.contains("paper_measure_unit") && Cache.cachedUnitFilter == null)
                ) {
                    // refreshFromNetwork is called from the UI dispatcher, not the network one.
                    withContext(UI) {
                        refreshFromNetwork(voluntaryRefresh = true)
                    }
                }
            }
        }
    }

    fun onResume() {
        Dorderio.appScope.launch(NETWORK) {
            Dorderio.repository.fetchCompany()
        }
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText

        // Debounces analytics by one second. The event is logged only if the query still equals
        // this text, ignoring case, and has more than one character.
        runDelayed(1_000) {
            // Log only if the text did not change in the meantime
            if (query.equals(newText, ignoreCase = true) && newText.length > 1) {
                // Events are named after the screen key, except on CREATE or with no screen, where
                // "formats" is used.
                val screenName = if (fragment.screen != Screen.CREATE) (fragment.screen as Screen?)?.key else null
                Analytics.logEvent("Search ${screenName ?: "formats"}", hashMapOf("query" to newText))
            }
        }

        // false leaves the text change unmarked as handled.
        return false
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // Collapsing the search returns the suggestions to the shortened list. true lets the
        // collapse go ahead.
        suggestionsExpanded = false
        return true
    }

    fun onBackStackChanged() {
        fragment.activity?.setTitle(R.string.select_a_template)
    }

    /**
     * Search-all submits the query as if from the button, "more" expands the list in place, and
     * any other row is submitted as a suggestion.
     */
    override fun getSuggestionAction(suggestion: Any): Search.Submit = when ((suggestion as? NamedItem)?.id) {
        SearchableTemplates.searchAllTemplatesId -> Search.Submit.QUERY_FROM_BUTTON
        SearchableTemplates.moreFormatsId -> {
            suggestionsExpanded = true
            val search = fragment.activity as? Search
            if (search != null) {
                // Rebuild the suggestions and reopen the drop down once they are in
                search.onQueryTextChange(search.query)
                // After 201 ms the drop down is shown again if the rebuild left it closed.
                runDelayed(201) {
                    try {
                        val autoComplete = (search.searchView as? SearchView)?.autoComplete
                        if (autoComplete != null && !autoComplete.isPopupShowing)
                            autoComplete.showDropDown()
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so the delayed job can still be cancelled.
                        // Other errors are only logged.
                        if (t is CancellationException) throw t
                        logThrowable(6, t)
                    }
                }
            }
            Search.Submit.NOTHING
        }
        else -> Search.Submit.SUGGESTION
    }

    /** Whether this text, if any, holds a word of [query]. */
    fun String?.matchesText(query: String): Boolean = this != null && this matchesQuery query

    /** The suggestion text that stands for [section]. */
    fun sectionSuggestion(section: FormatSection): String = getCategoryTitle(section)

    /** The suggestion text that stands for [format] of [section]. */
    fun formatSuggestion(format: LayoutFormat, section: FormatSection): String = getFormatCategoryLabel(format, section)

    /** Whether [suggestion] may name a format of [section]: format suggestions carry the section's name. */
    fun matchesSection(section: FormatSection, suggestion: String): Boolean = suggestion.contains(section.getName().orEmpty())

    /**
     * A LayoutFormat with an empty name falls back to its title, and other sections use their name
     * or an empty string.
     */
    fun getCategoryTitle(category: FormatSection): String =
        if (category !is LayoutFormat || !category.name.isNullOrEmpty()) category.name.orEmpty() else category.title

    /**
     * Builds the label from the format's name, or its title when the name is empty, and the
     * category name, using the s1_s2_in_brackets string.
     */
    fun getFormatCategoryLabel(format: LayoutFormat, category: FormatSection): String =
        string(R.string.s1_s2_in_brackets, format.name.orEmpty().ifEmpty { format.title }, category.name)

    /**
     * A section matches by its own name or by any of its formats.
     */
    fun FormatSection.isQueryMatch(query: String): Boolean = name.matchesText(query) || anyFormatMatches(formats, query)

    /**
     * A format matches on its name or on the localized text of its width or height, so typing a
     * size finds it.
     */
    private fun LayoutFormat.matchesFormat(query: String): Boolean =
        name.matchesText(query) || width.localizeDouble().matchesText(query) || height.localizeFloat().matchesText(query)

    private fun anyFormatMatches(formats: List<LayoutFormat>, query: String) =
        formats.any { it.matchesFormat(query) }
}
