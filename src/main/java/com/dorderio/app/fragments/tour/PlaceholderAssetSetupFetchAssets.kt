/*
 * Fetches CONTENT brand kit assets through the setup's repository, brandKitContext and activity.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.fetchAssets

suspend fun PlaceholderAssetSetup<*>.fetchAssets() =
    repository.fetchAssets(brandKitContext, BrandKitAssetType.CONTENT, activity)
