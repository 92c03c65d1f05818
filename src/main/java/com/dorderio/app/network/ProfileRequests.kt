package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache

/**
 * Loads the user's own placeholder assets of the current company into [Cache.userProfileAssets],
 * by the placeholder each one fills; a linked asset stands for the content that links it. False
 * when they could not be loaded.
 */
internal suspend fun loadProfileAssets(repository: Repository): Boolean {
    val array = repository.api.fetchUserPlaceholderAssets().result ?: return false

    val assets = LinkedHashMap<String, Any>()
    for (i in 0 until array.length()) {
        val joItem = array.optJSONObject(i) ?: continue
        val asset = BrandKitAssetType.fromString(joItem.optString("type"))?.parse(joItem, true) ?: continue
        val key = (asset as? BrandKitContent)?.placeholder ?: joItem.optString("placeholder").takeIf { it.isNotEmpty() } ?: continue
        assets[key] = (asset as? BrandKitContent)?.asset ?: asset
    }

    Cache.userProfileAssets = assets
    return true
}
