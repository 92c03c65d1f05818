/*
 * Turns a marketplace API response into sticker elements for the online picker and stores them in
 * the shared search-result cache. Each entry of the response's JSON array becomes an EditorElement
 * with its model, image versions, size, URLs and purchase data. Entries with a legacy model are
 * skipped, and an entry that fails to parse is logged without stopping the rest. Pagination state
 * advances on every usable response, and the cache entry for dataKey is replaced on refresh or
 * appended to otherwise. The callback fires only while dataKey still matches the picker's current
 * search type.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaginationData
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.removeSegment
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.runOnScope
import org.json.JSONArray
import java.util.concurrent.CancellationException

fun handleFetchFromMarketplace(
  endpoint: String,
  refresh: Boolean,
  paginationData: PaginationData,
  picker: OnlineElementPicker,
  dataKey: String,
  callback: (List<Licenseable>?) -> Unit,
  ar: ApiResponse<*>
) {
  val elements = run {
    // A result that is not an array still counts as an empty page for statuses below 300, for 404
    // and for 412; any other status, such as 500, yields null and ends the call early.
    ar.result as? JSONArray ?: if (ar.status < 300 || ar.status == 404 || ar.status == 412) {
      JSONArray()
    } else {
      null
    }
  } ?: run {
    // The callback gets null only when this response belongs to the search still on screen.
    if (dataKey == picker.searchType) callback(null)
    return
  }

  // A 412 is reported, but processing continues with the empty array.
  if (ar.status == 412)
    error(Exception("Unexpected result for $endpoint: ${ar.result}"))
  if (refresh)
    paginationData.lastPage = 0
  // After a refresh the page counter becomes 1, and morePages turns false once a page comes back
  // empty.
  paginationData.lastPage++
  paginationData.morePages = elements.length() > 0
  val newElements = ArrayList<Licenseable>().also { newElements ->
    (0 until elements.length()).forEach { i ->
      try {
        val e = elements.getJSONObject(i)
        // Get the object but keep the image data available
        val getJson = e.getJSONObject("data")
        e.remove("data")

        val oneOff = e.optJSONObject("marketplace")?.optStringOrNull("one_off")

        e.remove("data")

        // A one_off marketplace value takes the place of the entry's id.
        val id = oneOff ?: e.getString("id")
        val element = EditorElement(id, ElementType.sticker)

        element.provider = e.getString("provider")

        // An entry with no model whose one_off id contains "_essential_" is treated as business.
        val m = e.optStringOrNull("model") ?: run {
          if (oneOff?.contains("_essential_") == true)
            "business"
          else
            null
        }

        element.model = m
        element.collection = e.optStringOrNull("collection")

        // The condition is true only for models in the legacy list, which skips the entry.
        // Otherwise, a collection listed under subscription has its model rewritten to
        // subscription unless the model is already free, oneoff or subscription.
        if (
          if (m != null && picker.marketplaceConfig?.allLegacyModels?.contains(m) == true) {
            true
          } else {
            val collection = element.collection

            if (
              collection != null
              && m != "free"
              && m != "oneoff"
              && m != "subscription"
              && picker.marketplaceConfig?.subscription?.contains(collection) == true
            ) {
              element.model = "subscription"
            }

            false
          }
        ) {
          return@forEach
        }

        element.description = e.optStringOrNull("description")
        element.versions = ArrayList()
        element.contentType = e.getString("type")
        element.priceCode = e.optJSONObject("marketplace")?.optStringOrNull("price_code")

        getJson.keys().forEach { imageVersionKey ->
          val oImageVersion = getJson.optJSONObject(imageVersionKey)

          if (oImageVersion != null) {
            element.versions!! += Licenseable.Version(
              imageVersionKey,
              oImageVersion.getString("url"),
              oImageVersion.getDouble("width").toFloat(),
              oImageVersion.getDouble("height").toFloat()
            )
          }
        }

        // Versions are sorted by ascending width, so last() below is the widest one and supplies
        // url.
        if (element.versions!!.size > 1)
          element.versions!!.sortBy { it.widthPx }

        val thumbVersion = element.getBestThumbVersion(picker.isTablet)!!
        // If the thumbnail has no positive dimensions, size comes from the first version that has
        // them; if none exists, first throws and the catch skips the entry.
        element.size = if (thumbVersion.widthPx <= 0f || thumbVersion.heightPx <= 0f) {
          element.versions!!.first { it.widthPx > 0 && it.heightPx > 0 }.size
        } else {
          thumbVersion.size
        }

        element.thumbUrl = thumbVersion.imageUrl

        element.url = element.versions!!.last().imageUrl.let { url ->
          if (url.contains("photodexia.com/", true))
            url.removeSegment("/original/")
          else
            url
        }

        element.isVector = e.optJSONObject("provider_data")?.optBoolean("is_eps") == true ||
            element.url?.endsWith(".svg", true) == true
        element.cleanIcon = element.isVector
        element.setPurchaseData(e)

        // On later pages, elements already in the picker are dropped, and repeats within this page
        // are added once.
        if (refresh || element !in picker.items) {
          if (element !in newElements)
            newElements += element
        }
      } catch (t: Throwable) {
        // Cancellation is rethrown so the per-entry catch does not swallow it.
        if (t is CancellationException) throw t
        logThrowable(6, t)
      }
    }
  }

  if (refresh) {
    picker.updateDataAge(dataKey)
    Cache.searchResults[dataKey] = newElements.toMutableList()
  } else {
    // A later page with no cached list to append to is reported as an error and is not stored.
    Cache.searchResults[dataKey]
      ?.let { Cache.searchResults[dataKey] = it + newElements }
      ?: run {
        error(Exception("Broken pagination for key $dataKey, now is ${picker.searchType}"))
      }
  }

  if (dataKey == picker.searchType) {
    // The callback runs on the picker's lifecycle scope.
    callback.runOnScope(scope = picker.lifecycleScope) { invoke(newElements) }
  }
}
