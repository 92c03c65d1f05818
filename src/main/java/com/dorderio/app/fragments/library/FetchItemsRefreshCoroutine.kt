package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/**
 * Passes refresh straight through to fetchItems.
 */
internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.fetchItemsRefreshCoroutine(refresh: Boolean) {
    fetchItems(refresh)
}
