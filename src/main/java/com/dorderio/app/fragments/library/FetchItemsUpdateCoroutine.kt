/*
 * Reloads and notifies first, then calls updateContent only if reloadRequested is set once that
 * reload has run.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.fetchItemsUpdateCoroutine() {
    reloadAndNotify()

    if (reloadRequested)
        updateContent()
}
