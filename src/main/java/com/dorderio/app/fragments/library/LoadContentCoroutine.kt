/*
 * Fetches the content assets for the brand kit context. If the result is an ApiResult.Failure, it
 * throws IllegalStateException with the failure message; any other result is dropped.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.network.model.ApiResult

internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.loadContentCoroutine() {
    val result = repository.fetchAssets(brandKitContext, BrandKitAssetType.CONTENT, activity)

    (result as? ApiResult.Failure<*, *>)?.let {
        throw IllegalStateException("Error loading content " + it.message)
    }
}
