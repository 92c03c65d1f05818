/*
 * Resolves the library assets behind brand kit content items into one map keyed by each item's
 * type2. Items whose asset findAsset already returns are used as they are. The other ids are
 * grouped by asset type, and each group is fetched in a concurrent GET that returns a JSON array.
 * Fetched assets are set on every matching item and written to the shared map, while ids the
 * server left out are reported and removed from the cached content. The result is null when any
 * request returned neither a result nor status 204.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.getBrandKitContent
import com.dorderio.app.utilities.isSelfHosted
import com.dorderio.core.util.error
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray

private suspend fun Repository.getAssets(content: List<BrandKitContent?>, brandKitContext: BrandKitContext): Map<Long, LibraryAsset>? = coroutineScope {
    // An empty list also passes this check, so it returns an empty map without any request.
    if (content.all { it == null })
        return@coroutineScope emptyMap()

    val assets = mutableMapOf<Long, LibraryAsset>()
    val assetIdsByType = mutableMapOf<BrandKitAssetType, MutableSet<Long>>()

    for (contentItem in content) {
        if (contentItem == null)
            continue

        val alreadySet = contentItem.findAsset(brandKitContext)

        if (alreadySet != null) {
            assets[contentItem.type2] = alreadySet
        } else if (contentItem.libraryResourceId != 0L) {
            // An item with resource id 0 or a null assetType gets no map entry and no request.
            val assetType = contentItem.assetType ?: continue
            // Ids are kept in one set per type, so ids 5, 5 and 7 of a single type become {5, 7}.
            val set = assetIdsByType[assetType]

            if (set != null)
                set += contentItem.libraryResourceId
            else
                assetIdsByType[assetType] = mutableSetOf(contentItem.libraryResourceId)
        }
    }

    // When every item was resolved from findAsset, no network call is made.
    if (assetIdsByType.isEmpty())
        return@coroutineScope assets

    val jobs = assetIdsByType
        .map { (contentType, missingAssetsForIds) ->
            async {
                val assetIdArray = missingAssetsForIds.toLongArray()
                val url = contentType.urlFor(brandKitContext.isCompany, *assetIdArray)
                val baseUrl = AppConfig.businessApiUrl
                // Static, S3 and self-hosted base URLs are requested differently
                val staticHost = baseUrl == "https://static.app.example/assets/" || baseUrl == AppConfig.staticUrl || baseUrl == AppConfig.s3Url || isSelfHosted

                val response = api.sendRequest(
                    JSONArray::class,
                    if (allowedTypes.contains(JSONArray::class)) null else JsonArrayToken(),
                    url,
                    null,
                    baseUrl,
                    staticHost,
                    MethodType.GET,
                    false,
                    false,
                    false,
                    false,
                    null,
                    null,
                    null
                )
                // A 204 with no body counts as an empty array, so every requested id is then
                // reported as missing.
                val contentJson = response.result
                    ?: if (response.status == 204) JSONArray() else null

                contentJson?.let { json ->
                    (0 until json.length()).mapNotNull { json.optJSONObject(it) }.forEach { assetJson ->
                        val asset = contentType.parseAsset(assetJson)

                        if (asset != null) {
                            content.filter { it != null && it.libraryResourceId == asset.id }.forEach {
                                // The first asset stored for a type2 stays in place, but the id is
                                // still marked found for later matches.
                                if (!assets.containsKey(it!!.type2)) {
                                    it.setAsset(asset)
                                    assets[it.type2] = asset
                                }

                                missingAssetsForIds -= asset.id
                            }
                        }
                    }
                }

                // Missing ids are reported only after a usable response, as itemId->assetId pairs.
                if (missingAssetsForIds.isNotEmpty() && (response.result != null || response.status == 204)) {
                    error(Exception("${if (brandKitContext.isCompany) "Company" else "Library"} placeholder content linked to missing ${contentType.singularName}s: ${missingAssetsForIds.joinToString { assetId ->
                        brandKitContext.getBrandKitContent()?.let { cached -> cached.firstOrNull { cl -> cl.libraryResourceId == assetId }?.let { cached.remove(it) } }
                        "${content.firstOrNull { it != null && it.libraryResourceId == assetId }?.id}->$assetId"
                    }}"))
                    // Once cleared, reported ids no longer make the whole result null.
                    missingAssetsForIds.clear()
                }

                missingAssetsForIds
            }
        }

    // Any non-empty set here comes from a request with no result and no 204, so the result is
    // null.
    if (jobs.awaitAll().any { it.isNotEmpty() }) null else assets
}
