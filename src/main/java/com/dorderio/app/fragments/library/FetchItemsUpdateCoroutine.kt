package com.dorderio.app.fragments.library

internal suspend fun <T> BrandKitElementsWithPlaceholders<T>.fetchItemsUpdateCoroutine() {
    reloadAndNotify()

    // Content is updated only if a reload was requested, checked after reloading.
    if (reloadRequested)
        updateContent()
}
