package com.dorderio.app.fragments.library

/**
 * Passes refresh straight through to loadItems.
 */
internal suspend fun <T> BrandKitElementsWithPlaceholders<T>.fetchItemsRefreshCoroutine(refresh: Boolean) {
    loadItems(refresh)
}
