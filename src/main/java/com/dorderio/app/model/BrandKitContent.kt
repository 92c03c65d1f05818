/*
 * Models a brand-kit content entry: a slot named by type2 that may link, through libraryResourceId
 * and assetType, to another brand-kit asset such as a logo, font or color, plus optional text
 * content and a placeholder. Entries are parsed from JSON and written back to it. findAsset
 * resolves the link from the held asset first, then from the collections cached in a
 * BrandKitContext, and stores any hit. The companion's getAssets groups the links it cannot
 * resolve locally into one GET per asset type through FirestarterK. It fills a map keyed by type2
 * and hands it to the callback once every request has settled, or hands over null on a failed
 * request. loadAssetsByKeys and loadAsset only choose which entries go to getAssets.
 */
package com.dorderio.app.model

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ApiEnvironment
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.brandKitEnabled
import com.dorderio.app.utilities.noCredentials
import com.dorderio.core.util.lifecycleScopeOf
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Both constructors set omitOrder to true. The link to another asset is held as libraryResourceId
 * plus assetType, and asset caches the resolved object.
 */
class BrandKitContent : BrandKitAsset {
    constructor(type: String = BrandKitAssetType.CONTENT.toString()) : super(0, type, 0, 0) {
        @Suppress("LeakingThis")
        omitOrder = true
    }

    @Throws(JSONException::class)
    constructor(joItem: JSONObject) : super(joItem) {
        omitOrder = true

        // data must exist and contain type, or getJSONObject and getString throw JSONException;
        // library_resource, content and placeholder are all optional.
        val data = joItem.getJSONObject("data")
        type2 = data.getString("type")
        val libraryResource = data.optJSONObject("library_resource")
        if (libraryResource != null) {
            assetType = BrandKitAssetType.fromString(libraryResource.optString("type"))
            libraryResourceId = libraryResource.getLong("id")

            // Only an embedded data object lets the asset be built here; otherwise just the id and
            // type are kept for findAsset or getAssets to resolve later. This assignment runs the
            // asset setter, so a parsed asset overwrites libraryResourceId with its assetId, and a
            // null result (no assetType, or parseAsset gives null) resets it to 0.
            if (libraryResource.has("data")) {
                val assetType = assetType
                asset = assetType?.parseAsset(libraryResource)
            }
        }
        content = data.optStringOrNull("content")

        // placeholder is read from the top-level item, not from data.
        placeholder = joItem.optStringOrNull("placeholder")
    }

    var type2 = ""

    var assetType: BrandKitAssetType? = null

    var content: String? = null

    var libraryResourceId = 0L

    /**
     * The setter keeps libraryResourceId in step: an asset with assetId 42 sets it to 42, and null
     * sets it to 0.
     */
    var asset: BrandKitAsset? = null
        set(value) {
            field = value
            libraryResourceId = value?.assetId ?: 0L
        }

    var placeholder: String? = null

    /**
     * Writes library_resource inside data as an object with id, plus type only when assetType is
     * known, replacing any library_resource entry already there. getJSONObject throws if the
     * superclass JSON has no data object.
     */
    override fun toJson(): JSONObject {
        val jo = super.toJson()
        val data = JSONObject().put("id", libraryResourceId)
        val type = assetType
        if (type != null)
            data.put("type", type.toString())
        jo.getJSONObject("data").put("library_resource", data)
        return jo
    }

    @Throws(JSONException::class)
    override fun buildJsonData(jo: JSONObject): JSONObject {
        jo.put("type", type2)
        content?.let { jo.put("content", it) }
        if (libraryResourceId != 0L)
            jo.put("library_resource", libraryResourceId)
        return jo
    }

    /**
     * A lookup needs a positive id and a known assetType; without them the held asset is returned
     * as it is.
     */
    fun <M : BrandKitAsset> findAsset(brandKitContext: BrandKitContext): M? {
        val type = assetType
        return if (libraryResourceId > 0 && type != null) {
            var x = asset

            // Searches brandKitContext for the entry whose assetId equals libraryResourceId.
            // Map-valued caches are flattened across all their lists, a COLOR link falls back to
            // the colors nested in palettes, and a null cache gives null.
            if (x == null) {
                x = when (type) {
                    BrandKitAssetType.PALETTE -> brandKitContext.brandKitPalettes?.firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.COLOR -> brandKitContext.brandKitColors?.firstOrNull { it.assetId == libraryResourceId }
                            ?: brandKitContext.brandKitPalettes?.flatMap { it.colors }?.firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.FONT -> brandKitContext.brandKitFonts?.firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.LOGO -> brandKitContext.brandKitLogos.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.IMAGE -> brandKitContext.brandKitImages.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.VIDEO -> brandKitContext.brandKitVideos.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.ICON -> brandKitContext.brandKitIcons.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.TEXT -> brandKitContext.brandKitTexts.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.FOLDER -> brandKitContext.brandKitFolders.values.asSequence().flatten().firstOrNull { it.assetId == libraryResourceId }
                    BrandKitAssetType.CONTENT -> brandKitContext.brandKitContent?.firstOrNull { it.assetId == libraryResourceId }
                }
                // Stores a hit so later calls skip the search; the setter leaves the id unchanged
                // because the hit matched it.
                if (x != null)
                    asset = x
            }

            @Suppress("UNCHECKED_CAST")
            x as? M
        } else {
            @Suppress("UNCHECKED_CAST")
            asset as? M
        }
    }

    override fun copy() = clone()

    /**
     * Round-trips through toJson and the JSON constructor. The library_resource written by toJson
     * has no data, so the copy keeps libraryResourceId and assetType but starts with a null asset
     * that must be resolved again.
     */
    override fun clone(): BrandKitContent = BrandKitContent(toJson())

    /**
     * With onlyIfNew set, returns null and adds nothing when the cache list is null or already
     * holds this assetId. Otherwise it puts this entry at the front of the list, if the list
     * exists, and reports CONTENT.
     */
    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val list = context.brandKitContent
        if (onlyIfNew && (list == null || list.any { it.assetId == assetId }))
            return null
        list?.add(0, this)
        return BrandKitAssetType.CONTENT
    }

    companion object {

        @Suppress("unchecked_cast")
        @Deprecated(
            message = "use suspendable instead",
            replaceWith = ReplaceWith("Repository::getAssets")
        )
        fun <T : BrandKitAsset> loadAssetsByKeys(
            keys: Collection<String>,
            brandKitContext: BrandKitContext,
            fragment: Fragment? = null,
            context: Context? = fragment?.activity,
            callback: (Map<String, T>?) -> Unit
        ) {
            // With brand kits disabled the callback gets an empty map at once. Otherwise each key
            // gathers the cached entries whose type2 equals it, highest assetId first. Because
            // getAssets keeps the first locally found asset per type2, the largest assetId that
            // resolves locally wins.
            if (brandKitEnabled()) {
                val contents = mutableListOf<BrandKitContent>()

                for (key in keys) {
                    val list = brandKitContext.brandKitContent?.filter { it.type2 == key }?.sortedByDescending { it.assetId }.orEmpty()

                    contents += list
                }

                getAssets(contents, brandKitContext, fragment, context, callback)
            } else
                callback(emptyMap())
        }

        @Suppress("unchecked_cast")
        @Deprecated(
            message = "use Repository::getAssets instead",
        )
        fun <T : BrandKitAsset> getAssets(
            content: List<BrandKitContent?>,
            brandKitContext: BrandKitContext,
            fragment: Fragment?,
            context: Context?,
            callback: (Map<String, T>?) -> Unit
        ) {
            // A list that is empty or holds only nulls yields an empty map at once, with no
            // request.
            if (content.any { it != null }) {
                val assets = mutableMapOf<String, T>()

                // Each asset type's entry is removed once all its ids are resolved or written off;
                // only an empty map lets finishLoad deliver the result.
                val missingAssetsForIdsByType = ConcurrentHashMap<BrandKitAssetType, MutableSet<Long>>()

                // Splits entries into locally resolved ones, stored under type2 with the first
                // winning, and unresolved links grouped by assetType. An entry with id 0 or a null
                // assetType is neither found nor fetched, so its type2 is absent from the result.
                // Example: A(type2 logo, LOGO id 5, not cached), B(type2 font, id 7, cached) and
                // C(type2 bg, LOGO id 9, not cached) give assets {font} and missing {LOGO=[5, 9]}.
                for (m in content) {
                    if (m == null)
                        continue

                    val knownAsset = m.findAsset<T>(brandKitContext)

                    if (knownAsset != null) {
                        if (!assets.containsKey(m.type2))
                            assets[m.type2] = knownAsset
                    } else if (m.libraryResourceId != 0L) {
                        m.assetType?.let { type ->
                            val ids = missingAssetsForIdsByType[type]

                            if (ids != null)
                                ids += m.libraryResourceId
                            else
                                missingAssetsForIdsByType[type] = mutableSetOf(m.libraryResourceId)
                        }
                    }
                }

                var error = false

                // Reports a failure only once; reports the assets once every missing id has been resolved
                fun finishLoad(success: Boolean) {
                    // error is read and set under a lock on the content list; once a failure has
                    // been reported, later successes deliver nothing.
                    val errorBefore = synchronized(content) { error }

                    if (!success && !errorBefore) {
                        synchronized(content) {
                            error = true
                        }

                        callback(null)
                    } else if (!errorBefore && missingAssetsForIdsByType.isEmpty())
                        callback(assets)
                }

                if (missingAssetsForIdsByType.isNotEmpty()) {
                    // One GET is made for each missing asset type, with all of that type's ids
                    // passed to contentType.endpoint; in the example above, ids 5 and 9 go in one
                    // LOGO request.
                    missingAssetsForIdsByType.forEach { (contentType, missingAssetsForIds) ->
                        // Without a fragment or a context with a lifecycle (as Repository.getAssets
                        // calls it), the request runs in the app-wide scope.
                        val scope = fragment?.lifecycleScope ?: lifecycleScopeOf(context)
                        val companyMode = brandKitContext.isCompany
                        val idsToFind = missingAssetsForIds.toLongArray()
                        val url = contentType.endpoint(companyMode, *idsToFind)
                        val businessApiUrl = ApiEnvironment.getBusinessApiUrl()
                        val doNotAppendCredentials = noCredentials()

                        scope?.FirestarterK<JSONArray>(
                            env = businessApiUrl,
                            endpoint = url,
                            method = MethodType.GET,
                            doNotAppendCredentials = doNotAppendCredentials
                        ) { result ->
                            val array = result.result ?: if (result.status == 204) JSONArray() else null

                            // A 204 counts as an empty success. Any other response without a
                            // result leaves array null, so every id of this type stays missing and
                            // the request counts as failed below.
                            if (array != null) {
                                for (valueItem in (0 until array.length()).mapNotNull { array.optJSONObject(it) }) {
                                    val asset = contentType.parseAsset(valueItem)

                                    if (asset != null) {
                                        // Every entry linked to the parsed asset is visited, but
                                        // only the first per type2 gets asset set and enters the
                                        // map. The id leaves the missing set either way, and the
                                        // type is dropped once its set is empty.
                                        content.filterNotNull().filter { it.libraryResourceId == asset.assetId }.forEach { m ->
                                            if (!assets.containsKey(m.type2)) {
                                                m.asset = asset
                                                assets[m.type2] = asset as T
                                            }

                                            missingAssetsForIds -= asset.assetId

                                            if (missingAssetsForIds.isEmpty())
                                                missingAssetsForIdsByType -= contentType
                                        }
                                    }
                                }
                            }

                            // Ids still missing after a response with a result or a 204 were not
                            // returned by the server. They are logged as contentAssetId->missingId
                            // pairs, and the first cached content pointing at each is removed from
                            // brandKitContext. The type is then written off so the load can still
                            // finish with success.
                            if (missingAssetsForIds.isNotEmpty() && (result.result != null || result.status == 204)) {
                                Exception(
                                    "${if (brandKitContext.isCompany) "Company" else "Library"} placeholder content linked to missing ${contentType.singularName}s: ${
                                        missingAssetsForIds.joinToString { missingId ->
                                            // Drops the cached content that points at the missing asset
                                            brandKitContext.brandKitContent?.let { cached ->
                                                cached.firstOrNull { it.libraryResourceId == missingId }?.let { cached.remove(it) }
                                            }
                                            "${content.firstOrNull { it?.libraryResourceId == missingId }?.assetId}->$missingId"
                                        }
                                    }"
                                ).logThrowable()

                                missingAssetsForIds.clear()
                                missingAssetsForIdsByType -= contentType
                            }

                            // Failure is reported only when the request itself failed, since
                            // written-off ids were cleared above.
                            finishLoad(missingAssetsForIds.isEmpty())
                        }
                    }
                } else
                    finishLoad(true)
            } else
                callback(emptyMap())
        }
    }

    @Deprecated(
        message = "migrated to coroutines",
        replaceWith = ReplaceWith("Repository::getAsset")
    )
    /**
     * Resolves this entry's linked asset through getAssets and passes on the one stored under its
     * type2; the callback gets null on a failed request or when nothing resolved.
     */
    fun <T : BrandKitAsset> loadAsset(
        brandKitContext: BrandKitContext,
        fragment: Fragment? = null,
        context: Context? = fragment?.activity,
        callback: (T?) -> Unit
    ) {
        BrandKitContent.getAssets<T>(listOf(this), brandKitContext, fragment, context) { assets ->
            callback(assets?.get(type2))
        }
    }
}
