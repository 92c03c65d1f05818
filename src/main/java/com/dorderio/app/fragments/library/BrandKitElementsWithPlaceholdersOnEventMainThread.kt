package com.dorderio.app.fragments.library

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LibraryAsset

// Body of the coroutine started for an incoming event: only library assets are handled
suspend fun BrandKitElementsWithPlaceholders<*>.onEventMainThreadLibraryAsset(event: BusEvent) {
    // Events carrying anything other than a LibraryAsset, including null data, are ignored without
    // further work.
    val asset = event.data as? LibraryAsset ?: return
    // Context key is read once and passed along so placeholders match the current brand kit.
    val brandKitContextId = brandKitContextKey()
    placeholdersFor(asset, brandKitContextId)
}
