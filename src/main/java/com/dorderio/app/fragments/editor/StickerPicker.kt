/*
 * Builds a sticker picker that merges up to three result lists into one paged grid: stickers from
 * the app's own search API, icons posted to a configurable endpoint, and marketplace media. For
 * each source, fetchItems decides whether its list is already known (empty, or read from
 * Cache.editorElements) or must be requested. Each request callback fills its slot and calls one
 * shared publish step, which acts only once all three slots are non-null. The callbacks update
 * pagination counters from getPaginationData and lists in Cache.editorElements. Before display,
 * setItems and insertItems reorder the list so runs of media items precede each sticker.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.canUseNounProject
import com.dorderio.app.utilities.isNounProjectRestricted
import com.dorderio.app.utilities.isNounProjectUnlocked
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.businesscards.R
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.optStringOrNull
import okhttp3.FormBody
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.math.max
import kotlin.math.roundToInt

class StickerPicker : OnlineElementPicker() {

    override val screen: Screen = Screen.STICKER_PICKER
    override val categoryKey: String? = elementPicker.dropDown.stickerCategory.key
    override val searchFieldKey: String? = elementPicker.textField.searchStickers.key

    /**
     * lazy reads canUseNounProject once, on first access, and keeps that value for the rest of the
     * fragment's life.
     */
    val isNounProjectEnabled: Boolean by lazy { canUseNounProject }

    /** Whether the next refresh takes the cached results of every source as they are. */
    var searchAllElements = false

    /**
     * Returns an empty string when the feature is off, and defers to the base class when there is
     * no category or "photodexia" is not selected. Otherwise it requests itemsPerRow * limit media
     * items, e.g. 3 * 10 = 30, so every sticker row can get its run of media.
     */
    override fun searchUrl(searchQuery: String, limit: Int, lastPage: Int): String {
        if (!isNounProjectEnabled)
            return ""

        if (category.isEmpty() || !selectedProviders.contains("photodexia"))
            return super.searchUrl(searchQuery, limit, lastPage)

        val urlSB = StringBuilder("$searchType?search=${URLEncoder.encode(searchQuery, "utf-8")}&page=$lastPage&size=${itemsPerRow * limit}")

        // "photodexia" is removed from the filter. One remaining provider is sent as provider=,
        // several as repeated provider[]= entries, and none adds nothing.
        val providers = selectedProviders - "photodexia"
        val provider = providers.singleOrNull()
        if (provider != null) {
            urlSB.append("&provider=")
            urlSB.append(provider)
        } else {
            providers.forEach {
                urlSB.append("&provider[]=")
                urlSB.append(it)
            }
        }

        // Cost models follow the same rule: one gives model=, several give model[]= entries.
        val model = selectedCosts.singleOrNull()
        if (model != null) {
            urlSB.append("&model=")
            urlSB.append(model)
        } else {
            selectedCosts.forEach {
                urlSB.append("&model[]=")
                urlSB.append(it)
            }
        }

        // A copy, so removing collections below leaves the actual selection untouched.
        val selectedCollections = this.selectedCollections.toMutableSet()
        // A flat list of the collection ids that the selected non-photodexia providers offer.
        val pullCollectionsFromSelectedPaidProviders = Cache.imageProviders.filterKeys {
            it in providers
        }.flatMap { (_, collections) ->
            collections.map { it.collection }
        }

        // Drop photodexia collections that none of the selected providers offer
        Cache.imageProviders["photodexia"]?.forEach {
            val filter = it.collection

            if (filter !in pullCollectionsFromSelectedPaidProviders)
                selectedCollections.remove(filter)
        }

        val collection = selectedCollections.singleOrNull()
        if (collection != null) {
            urlSB.append("&collection=")
            urlSB.append(collection)
        } else {
            selectedCollections.forEach {
                urlSB.append("&collection[]=")
                urlSB.append(it)
            }
        }

        // Only the first selected orientation is sent.
        val orientation = selectedOrientations.firstOrNull()
        if (orientation != null) {
            urlSB.append("&orientation=")
            urlSB.append(orientation)
        }

        return urlSB.toString()
    }

    /** Number of media items placed before each sticker. */
    val itemsPerRow: Int
        get() {
            // Span counts 1 to 3 stay as they are and 4 becomes 3. Larger counts are halved and
            // rounded half up: 5 gives 2.5, which rounds to 3, and 8 gives 4.
            var count = spanCount
            if (count != 1 && count != 2 && count != 3)
                count = if (count != 4) (count / 2.0).roundToInt() else 3

            // A column is reserved for icons when "photodexia" is selected, icons are unlocked and
            // not restricted, and push data does not switch them off. A missing flag counts as on.
            // The result is floored at 1, e.g. span 3 with icons gives 2.
            val nounProjectColumns = if (selectedProviders.contains("photodexia") && isNounProjectUnlocked && !isNounProjectRestricted &&
                Dorderio.pushData?.optJSONObject("shutterstock")?.optBoolean("temporary_nounproject_api_enabled", true) == true
            ) 1 else 0

            return max(1, count - nounProjectColumns)
        }

    override val pageSize: Int
        get() = super.pageSize / if (cacheKey != null && selectedProviders.singleOrNull() != "photodexia" && isNounProjectEnabled) itemsPerRow else 1

    override fun isDataTooOld(dataKey: String): Boolean {
        // The base data counts only under the same condition cachedItems uses to include base
        // items; stale sticker data under cacheKey also forces a reload.
        if ((category.isEmpty() || selectedProviders.singleOrNull() != "photodexia") && isNounProjectEnabled && super.isDataTooOld(dataKey))
            return true

        val cacheKey = cacheKey
        return cacheKey != null && super.isDataTooOld(cacheKey)
    }

    override val emptyMessageRes: Int
        get() = if (isSearching) R.string.no_results else 0

    override val cachedItems: List<Licenseable>
        get() {
            // The result is base items, then stickers under cacheKey, then icons under
            // "NOUN_PROJECT_<searchType>", the key fetchItems writes. Any missing entry adds
            // nothing.
            val items = if ((category.isEmpty() || selectedProviders.singleOrNull() != "photodexia") && isNounProjectEnabled)
                super.cachedItems
            else
                emptyList()
            val cacheKey = cacheKey
            val cached = if (cacheKey != null) Cache.editorElements[cacheKey] ?: emptyList() else emptyList()
            val nounProjectItems = if (selectedProviders.contains("photodexia"))
                Cache.editorElements["NOUN_PROJECT_$searchType"]
            else
                null
            return items + cached + (nounProjectItems ?: emptyList())
        }

    override fun setItems(items: Collection<Licenseable>?) {
        // Every full replacement is interspersed, so refreshed lists keep the same row layout.
        super.setItems(if (items != null) items.interspersed() else null)
    }

    override fun fetchItems(refresh: Boolean) {
        withSearchProvidersAndLicenses { loaded ->
            if (loaded && selectedProviders.isNotEmpty()) {
                val pageSize = pageSize
                val dataKey = searchType
                val cacheKey = cacheKey
                // Icons are requested only under the same conditions itemsPerRow uses to reserve
                // their column, so the layout matches the data.
                val nounProjectKey = if (isNounProjectEnabled && selectedProviders.contains("photodexia") && isNounProjectUnlocked && !isNounProjectRestricted &&
                    Dorderio.pushData?.optJSONObject("shutterstock")?.optBoolean("temporary_nounproject_api_enabled", true) == true
                ) "NOUN_PROJECT_$dataKey" else null
                // && binds tighter than ||, so this means (no category and a non-empty query) or a
                // selection other than "photodexia" alone, and in both cases the feature must be
                // on.
                val searchKey = if ((category.isEmpty() && searchQuery.isNotEmpty() || selectedProviders.singleOrNull() != "photodexia") && isNounProjectEnabled)
                    dataKey
                else
                    null

                // A null pagination means that source is unused, and its list below starts out
                // empty.
                val pagination = if (cacheKey != null) getPaginationData(cacheKey) else null
                val nounProjectPagination = if (nounProjectKey != null) getPaginationData(nounProjectKey) else null
                val searchPagination = if (searchKey != null) getPaginationData(searchKey) else null

                var failed = false

                // null means the list still has to be fetched
                var stickers: List<Licenseable>? = if (pagination != null && (refresh || pagination.morePages)) {
                    // On a refresh with searchAllElements, the cached list is reused instead of
                    // requested. If the cache has no entry, the value stays null and a request is
                    // made anyway.
                    if (refresh && searchAllElements) Cache.editorElements[cacheKey] else null
                } else
                    emptyList()

                var nounProjectItems: List<Licenseable>? =
                    if (nounProjectPagination != null && (refresh || nounProjectPagination.morePages) && !category.startsWith("dorderio", true)) {
                        // Categories starting with "dorderio" (any case) get empty icon and
                        // marketplace lists.
                        if (refresh && searchAllElements) Cache.editorElements[nounProjectKey] else null
                    } else
                        emptyList()

                var searchItems: List<Licenseable>? =
                    if (searchPagination != null && (refresh || searchPagination.morePages) && !category.startsWith("dorderio", true)) {
                        if (refresh && searchAllElements) Cache.editorElements[searchKey] else null
                    } else
                        emptyList()

                // Reset here so only the refresh right after it was set reuses caches.
                searchAllElements = false

                // Whichever callback returns last publishes; earlier ones only store their list. A
                // failure in any source suppresses all lists and shows a toast if visible, but
                // finishRefresh still runs. The dataKey check drops results when searchType
                // changed while requests were in flight.
                fun publishMergedItems() {
                    if (stickers != null && nounProjectItems != null && searchItems != null) {
                        if (!failed) {
                            if (dataKey == searchType) {
                                if (refresh)
                                    setItems(stickers!! + nounProjectItems!! + searchItems!!)
                                else
                                    addItems(stickers!! + nounProjectItems!! + searchItems!!)
                            }
                        } else if (isUserVisible)
                            showErrorToast()

                        finishRefresh()
                    }
                }

                fun handleStickerResponse(o: JSONObject?, fromSearch: Boolean) {
                    // If cacheKey changed since the request was made, the response is ignored
                    // entirely, so it never touches the new key's pagination.
                    if (cacheKey == this@StickerPicker.cacheKey) {
                        if (o != null && o.has("data")) {
                            val arr = o.getJSONArray("data")

                            if (refresh)
                                // pagination is non-null here, because stickers starts null (and
                                // triggers a request) only when a pagination entry exists.
                                pagination!!.itemCount = 0

                            pagination!!.itemCount += arr.length()
                            // A full page means more may follow: 10 items at pageSize 10 sets
                            // morePages, 7 clears it.
                            pagination.morePages = arr.length() >= pageSize

                            if (arr.length() > 0) {
                                val parsed = parseElements(arr, o, fromSearch)
                                stickers = parsed
                                logDebug("editorElement.size: ${parsed.size}")
                                // A refresh replaces the cached list and resets its age. A later
                                // page is appended, but if nothing is cached for the key the page
                                // is shown uncached and an error is logged.
                                if (refresh) {
                                    Cache.editorElements[cacheKey!!] = stickers!!.toMutableList()
                                    updateDataAge(cacheKey)
                                } else {
                                    val cached = Cache.editorElements[cacheKey]
                                    if (cached != null)
                                        Cache.editorElements[cacheKey!!] = cached + stickers!!
                                    else
                                        logError(Exception("Broken pagination for key $cacheKey, now is ${this@StickerPicker.cacheKey}"))
                                }
                            } else
                                stickers = emptyList()
                        } else {
                            // A null response or one without "data" marks failure. The list is set
                            // to empty so publishing can still finish.
                            failed = true
                            stickers = emptyList()
                        }

                        publishMergedItems()
                    }
                }

                // When every list came from cache or is empty, the merged list is published at
                // once with no request.
                if (stickers != null && nounProjectItems != null && searchItems != null)
                    publishMergedItems()

                // With a category, or without a query, the sticker endpoint is filtered by
                // category. Otherwise the general search is limited to the sticker collection as
                // PNG, plus the query text. from is an item offset, 0 on refresh.
                if (stickers == null && (category.isNotEmpty() || searchQuery.isEmpty())) {
                    val from = if (refresh) 0 else pagination!!.itemCount
                    val where = if (category.isNotEmpty()) "&where[category]=${URLEncoder.encode(category, "utf-8")}" else ""
                    FirestarterK<JSONObject>(lifecycleScope, "api/search/stickers?from=$from&limit=$pageSize&where[active]=1$where") { response ->
                        handleStickerResponse(response.result, false)
                    }
                } else if (stickers == null) {
                    val lifecycleScope = lifecycleScope
                    val nextRequest = if (refresh) 0 else pagination!!.itemCount
                    val text = if (searchQuery.isNotEmpty()) "&q=${URLEncoder.encode(searchQuery, "utf-8")}" else ""
                    val query = "api/search?from=$nextRequest&limit=$pageSize&where[active]=1&where[collection]=sticker&png=true$text"

                    FirestarterK<JSONObject>(lifecycleScope, query) { response ->
                        handleStickerResponse(response.result, true)
                    }
                }

                // The same term feeds both the icon and the marketplace requests.
                val searchTerm = marketplaceQuery()

                if (nounProjectItems == null) {
                    val lifecycleScope = lifecycleScope
                    // The endpoint path and host come from push data, with built-in defaults when
                    // absent.
                    val provider = Dorderio.pushData?.optJSONObject("shutterstock")
                        ?.optStringOrNull("temporary_nounproject_endpoint") ?: "/icons"

                    val rb = FormBody.Builder()
                    // The icon endpoint counts pages from 1: an itemCount of 20 with pageSize 10
                    // gives page 3, and a refresh gives page 1.
                    val pageNumber = (if (refresh) 0 else nounProjectPagination!!.itemCount / pageSize) + 1
                    rb.add("page", pageNumber.toString())
                    rb.add("limit", pageSize.toString())
                    rb.add("publicDomainOnly", "false")
                    // A category takes precedence over the typed term.
                    rb.add("searchTerm", category.ifEmpty { searchTerm })
                    val requestBody = rb.build()

                    val host = Dorderio.pushData?.optJSONObject("shutterstock")
                        ?.optStringOrNull("temporary_nounproject_host") ?: "http://203.0.113.10:8082"

                    FirestarterK<JSONObject>(lifecycleScope, provider, requestBody, host, method = MethodType.POST) { response ->
                        val o = response.result
                        if (o != null && o.has("icons")) {
                            val arr = o.getJSONArray("icons")

                            if (refresh)
                                nounProjectPagination!!.itemCount = 0

                            nounProjectPagination!!.itemCount += arr.length()
                            nounProjectPagination.morePages = arr.length() >= pageSize

                            val parsed = parseElements(arr, o, false)
                            nounProjectItems = parsed
                            // Caching mirrors the sticker branch, except that a later page with no
                            // cached list is neither cached nor logged.
                            if (refresh)
                                Cache.editorElements[nounProjectKey!!] = parsed.toMutableList()
                            else
                                Cache.editorElements[nounProjectKey]?.let { Cache.editorElements[nounProjectKey!!] = it + parsed }
                        } else {
                            failed = true
                            nounProjectItems = emptyList()
                        }

                        publishMergedItems()
                    }
                }

                if (searchItems == null) {
                    // The query text is used when present or when there is no category; otherwise
                    // the category name is searched.
                    val query = if (searchQuery.isNotEmpty() || category.isEmpty()) searchTerm else category

                    fetchFromMarketplace(refresh, query) { items ->
                        searchItems = items
                        publishMergedItems()
                    }
                }

                // On a refresh before any categories are loaded, the initial elements are fetched
                // as well.
                if (refresh && categories.isEmpty())
                    fetchInitialElements()
            } else {
                // If providers loaded but none are selected, a refresh falls back to refreshItems.
                // A load failure shows a toast when visible, and finishRefresh runs either way.
                if (loaded && refresh)
                    refreshItems()
                else if (!loaded && isUserVisible)
                    showErrorToast()

                finishRefresh()
            }
        }
    }

    override fun canLoadMore(): Boolean {
        // More can load if the base source (under the same gating as cachedItems) or the sticker
        // pagination reports more pages.
        if ((category.isEmpty() || selectedProviders.singleOrNull() != "photodexia") && isNounProjectEnabled && super.canLoadMore())
            return true

        val cacheKey = cacheKey
        return cacheKey != null && getPaginationData(cacheKey).morePages
    }

    override fun insertItems(position: Int, items: Collection<Licenseable>) {
        // Inserted pages are interspersed the same way as full replacements.
        super.insertItems(position, items.interspersed())
    }

    /** Places up to [itemsPerRow] media items before each sticker and appends the media items left over. */
    fun Collection<Licenseable>.interspersed(): Collection<Licenseable> {
        // With the feature off, the order is left unchanged.
        if (!isNounProjectEnabled) return this

        val interleave = ArrayList<Licenseable>()
        // Media instances, and items whose provider is set to something other than "noun_project",
        // count as media. Everything else, icons included, is placed like a sticker.
        val mediaItems = filterTo(ArrayList()) {
            it is Media || it.provider != null && it.provider != "noun_project"
        }
        val stickers = this - mediaItems
        val range = 0 until itemsPerRow

        // With itemsPerRow 2, stickers S1 S2 and media M1 to M5, the result is M1 M2 S1 M3 M4 S2
        // M5. Once media runs out, stickers follow one another directly.
        for (sticker in stickers) {
            for (i in range) {
                val item = mediaItems.removeFirstOrNull()
                if (item != null)
                    interleave.add(item)
            }
            interleave.add(sticker)
        }

        interleave.addAll(mediaItems)
        return interleave
    }

    /**
     * Search is offered only when the feature is on.
     */
    override fun hasSearch() = isNounProjectEnabled

    /** Key of the cached stickers for the current category, or null when they are not shown. */
    val cacheKey: String?
        get() {
            // Categories starting with "dorderio" always get a key. Otherwise the key is null for
            // a free-text search without a category, when "photodexia" is unselected or has no
            // cached collections, or when none of its collections is selected. Otherwise the key
            // has the form "<name>_<category>".
            if (!category.startsWith("dorderio", true)) {
                if (category.isEmpty() && searchQuery.isNotEmpty() || !selectedProviders.contains("photodexia"))
                    return null

                val collections = Cache.imageProviders["photodexia"] ?: return null

                if (collections.none { selectedCollections.contains(it.collection) })
                    return null
            }

            return "${name}_$category"
        }
}
