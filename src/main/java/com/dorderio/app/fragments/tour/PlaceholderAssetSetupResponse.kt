/*
 * Fetches CONTENT brand kit assets via the repository for this setup's context and activity.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.fetchAssets

suspend fun PlaceholderAssetSetup<*>.fetchAssetsResponse() =
    repository.fetchAssets(brandKitContext, BrandKitAssetType.CONTENT, activity)
