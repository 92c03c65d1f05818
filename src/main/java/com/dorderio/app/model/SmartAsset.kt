/*
 * Library asset built from JSON that, when the item is flagged `is_smart_asset`, takes its label,
 * feed endpoint and type from `smart_asset.user_input`. Serialising, caching, cloning and copying
 * are rejected with `UnsupportedOperationException`.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

class SmartAsset(joItem: JSONObject) : LibraryAsset(joItem) {

    var feedEndpoint: String? = null

    init {
        if (joItem.optBoolean("is_smart_asset")) {
            // With the flag set, both nested objects must exist, or `getJSONObject` throws
            // `JSONException`.
            with(joItem.getJSONObject("smart_asset").getJSONObject("user_input")) {
                label = optStringOrNull("name")
                feedEndpoint = optStringOrNull("feed_endpoint")
                // Keeps the type set by the superclass when the user input has none.
                type = optStringOrNull("type") ?: type
            }
        }
    }

    // Smart assets do not support these asset operations

    val voidValue: Nothing get() = throw UnsupportedOperationException()

    override fun buildJsonData(jo: JSONObject): JSONObject = throw UnsupportedOperationException()

    override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? =
        throw UnsupportedOperationException()

    override fun clone(): Any = throw UnsupportedOperationException()

    override fun copy(): LibraryAsset = throw UnsupportedOperationException()

}
