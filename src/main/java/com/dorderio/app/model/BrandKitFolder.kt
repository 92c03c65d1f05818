/*
 * Models a brand kit folder asset: it is parsed from and serialized to JSON and can be inserted
 * into the BrandKitContext cache of a parent folder.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONArray
import org.json.JSONObject

class BrandKitFolder : BrandKitAsset {
    var id = 0L

    /** The id of the data the folder was made for, such as the template placeholder it holds assets of. */
    var dataId = 0L
    var size = 0
    var type5 = ""

    constructor(type: String = BrandKitAssetType.FOLDER.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val joData = joItem.getJSONObject("data")
        label = joData.optString("name")
        id = joData.optLong("id")
        size = joData.optInt("size")
        // Only the first entry of the types array is kept; without the array, type5 stays empty.
        type5 = joData.optJSONArray("types")?.optString(0) ?: type5
    }

    override fun buildJsonData(jo: JSONObject): JSONObject = jo.put("size", size).put("types", JSONArray().put(type5))

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val list = context.brandKitFolders[folderId]
        // With onlyIfNew, returns null when the parent's list isn't cached or already holds this
        // assetId.
        if (onlyIfNew && (list == null || list.any { it.assetId == assetId }))
            return null

        // Prepends to the list; when the list is absent nothing is added, yet FOLDER is still
        // returned.
        list?.add(0, this)
        return BrandKitAssetType.FOLDER
    }

    override fun clone() = BrandKitFolder(toJson())

    override fun toJson() = super.toJson().apply {
        getJSONObject("data").put("id", id)
    }
}
