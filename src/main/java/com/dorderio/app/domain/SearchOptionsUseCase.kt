/*
 * Runs a search through the repository and turns each JSON result into a Media with versions
 * sorted by size, a thumbnail, a full-size URL, a license model and purchase data. It skips legacy
 * models, results already shown and malformed items. It then stamps the data age on refresh and
 * passes the new page to the pagination cache.
 */
package com.dorderio.app.domain

import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.network.Repository
import com.dorderio.app.network.search
import com.dorderio.app.utilities.replaceSizeSegment
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import java.util.concurrent.CancellationException

@dagger.hilt.android.scopes.FragmentScoped
class SearchOptionsUseCase<T : Licenseable> @javax.inject.Inject constructor(
    private val repository: Repository,
    private val updateDataAgeUseCase: UpdateDataAgeUseCase,
    private val updateMediaCacheUseCase: MediaPagination
) {
    /**
     * Compares versions by their longer side, so after sorting the last one is the largest:
     * 600x400 (600) sorts before 300x800 (800).
     */
    class MaxSizeComparator : Comparator<Licenseable.Version> {
        override fun compare(o1: Licenseable.Version, o2: Licenseable.Version) =
            maxOf(o1.widthPx, o1.heightPx).compareTo(maxOf(o2.widthPx, o2.heightPx))
    }

    suspend operator fun invoke(
        searchQuery: String,
        requestDataKey: String,
        limit: Int,
        lastPage: Int,
        currentType: String,
        currentProviders: Set<String>,
        currentCosts: Set<String>,
        currentCollections: Set<String>,
        currentOrientations: Set<String>,
        cachedMarketplaceConfig: SearchOptions.MarketplaceConfig?,
        isRefresh: Boolean,
        isTablet: Boolean,
        currentItems: List<T>,
        currentDataKey: kotlin.Function0<String>
    ): List<T>? {
        // A null response returns null before any cache update, whereas an empty array yields an
        // empty list and still updates the caches.
        val response = repository.search(
            searchQuery = searchQuery,
            limit = limit,
            lastPage = lastPage,
            currentType = currentType,
            currentProviders = currentProviders,
            currentCosts = currentCosts,
            currentCollections = currentCollections,
            currentOrientations = currentOrientations
        ) ?: return null

        val newItems = ArrayList<Media>().apply {
            for (i in 0 until response.length()) {
                try {
                    val item = response.getJSONObject(i)
                    val data = item.getJSONObject("data")
                    val marketplace = item.optJSONObject("marketplace")
                    val productCode = marketplace?.optStringOrNull("one_off")

                    // Versions are read from data, so only the remaining fields of item reach
                    // setPurchaseData below.
                    item.remove("data")

                    val media = Media(Media.typeOnlineUrl).apply {
                        provider = item.getString("provider")
                        model = item.optStringOrNull("model") ?:
                            // Without a model, essential products are treated as business licenses
                            productCode?.takeIf { it.contains("_essential_") }?.let { "business" }
                        collection = item.optStringOrNull("collection")
                    }

                    // With no cached config, nothing is skipped here.
                    if (media.model != null && cachedMarketplaceConfig?.allLegacyModels?.contains(media.model) == true)
                        continue

                    media.apply {
                        // A subscription collection in the config turns any other model, including
                        // null, into subscription; free, oneoff and subscription stay as they are.
                        if (collection != null &&
                            model != "free" && model != "oneoff" && model != "subscription" &&
                            cachedMarketplaceConfig?.subscription?.contains(collection) == true
                        )
                            model = "subscription"

                        description = item.optStringOrNull("description")

                        versions = ArrayList()
                        contentType = item.getString("type")

                        priceCode = marketplace?.optStringOrNull("price_code")

                        // Only keys holding a JSON object become versions; a missing url, width or
                        // height throws, and the catch drops the whole item.
                        for (key in data.keys()) {
                            data.optJSONObject(key)?.let {
                                versions!!.add(
                                    Licenseable.Version(
                                        key,
                                        it.getString("url"),
                                        it.getDouble("width").toFloat(),
                                        it.getDouble("height").toFloat()
                                    )
                                )
                            }
                        }

                        if (versions!!.size > 1)
                            versions!!.sortWith(MaxSizeComparator())

                        // If no thumbnail version is found, the !! throws and the item is skipped.
                        val thumbVersion = getBestThumbVersion(isTablet)!!

                        // A thumbnail without positive dimensions borrows its size from the
                        // smallest sized version; if none has positive dimensions, first throws
                        // and the item is skipped.
                        size = if (thumbVersion.widthPx > 0 && thumbVersion.heightPx > 0) {
                            thumbVersion.size
                        } else {
                            versions!!.first { it.widthPx > 0 && it.heightPx > 0 }.size
                        }
                        thumbUrl = thumbVersion.imageUrl
                        // The full URL comes from the largest version, because the list is sorted
                        // ascending.
                        url = versions!!.last().imageUrl.let {
                            // Use the original file for this provider instead of a resized version
                            if (it.contains("photodexia.com/", true))
                                it.replaceSizeSegment("/original/") else
                                    it
                        }

                        // A one-off product code, when present, is used as the id instead of the
                        // result's own id.
                        mediaId = productCode ?: item.getString("id")
                        setPurchaseData(item)
                    }.also {
                        // Paging loads skip items the list already shows, while a refresh keeps
                        // them.
                        if (!isRefresh && currentItems.contains<Licenseable>(it))
                            return@also

                        // Also drops duplicates within this page.
                        if (!contains(it))
                            add(it)
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so that coroutine cancellation still propagates;
                    // any other error only logs and skips this one item.
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
            }
        }

        // The data age is stamped only on a refresh.
        if (isRefresh)
            updateDataAgeUseCase.updateDataAge(requestDataKey)

        updateMediaCacheUseCase.updatePage(isRefresh, requestDataKey, newItems, currentDataKey)

        // The cast is unchecked: the elements are always Media, whatever T is.
        @Suppress("UNCHECKED_CAST")
        return newItems as List<T>
    }
}
