/*
 * Turns a Noun Project icon search response into sticker elements, stores them in the
 * search-result cache, updates pagination and then calls StickerPicker.publishMergedItems to
 * combine them with the legacy results. The Ref parameters are shared holders, so elements written
 * here are visible to the caller and to the merge step.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaginationData
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.formatLogMessage
import com.dorderio.core.util.error
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.optStringOrNull
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

fun handleNounProjectItems(
    status: ApiResult<JSONObject>,
    originalDataKey: String,
    picker: StickerPicker,
    nounProjectElements: Ref.ObjectRef<List<Licenseable>?>,
    refresh: Boolean,
    nounProjectDataKey: String,
    nounProjectPaginationData: PaginationData,
    limit: Int,
    legacyElements: Ref.ObjectRef<List<Licenseable>?>,
    elements: Ref.ObjectRef<List<Licenseable>?>,
    error: Ref.BooleanRef,
) {
    // Ignore responses that arrive after the search type has changed
    if (originalDataKey == picker.searchType) {
        // A missing payload or icons array counts as an empty page, so a refresh still clears the
        // cache entry.
        val icons = status.result?.optJSONArray("icons") ?: JSONArray()
        // Icons without a preview_url are dropped before mapping.
        val iconsFiltered = (0 until icons.length())
            .map(icons::getJSONObject)
            .filter { it.optStringOrNull("preview_url") != null }
        nounProjectElements.element = iconsFiltered.mapNotNull {
            // An icon missing a required field is logged and skipped through null, so one bad
            // entry does not fail the page; cancellation is rethrown rather than swallowed.
            try {
                EditorElement(it.getString("id"), ElementType.sticker).apply {
                    description = it.getString("attribution")
                    this.thumbUrl = it.getString("preview_url")
                    url = thumbUrl
                    model = "free"
                    collection = it.optNonEmptyString("license_description", "none")!!
                    provider = "noun_project"
                }
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                error(Exception(formatLogMessage("Broken NounProject icon: $it"), e))
                null
            }
        }
        // On refresh the cache entry is replaced; otherwise the page is appended, and a missing
        // entry is logged instead of being created.
        if (refresh)
            Cache.searchResults[nounProjectDataKey] = nounProjectElements.element!!.toMutableList()
        else
            Cache.searchResults[nounProjectDataKey]?.let { Cache.searchResults[nounProjectDataKey] = it + nounProjectElements.element!! }
                ?: error(Exception("Broken pagination for key $nounProjectDataKey, now is NOUN_PROJECT_${picker.searchType}"))

        if (refresh)
            nounProjectPaginationData.itemCount = 0

        // itemCount comes from the raw page size, including dropped icons. For example,
        // an itemCount of 20 plus 10 icons gives 30.
        nounProjectPaginationData.itemCount =
            nounProjectPaginationData.itemCount + icons.length()
        // A full page, for example 20 icons with a limit of 20, means more pages may follow; 19
        // icons ends paging.
        nounProjectPaginationData.morePages = icons.length() >= limit

        // Runs only after the cache and pagination are updated.
        StickerPicker.publishMergedItems(
            legacyElements,
            nounProjectElements,
            elements,
            error,
            originalDataKey,
            picker,
            refresh
        )
    }
}
