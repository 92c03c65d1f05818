package com.dorderio.app.fragments.tour

import com.dorderio.app.fragments.library.BrandKitAssetType

/**
 * Fetches every CONTENT asset for this setup's brand kit without paging.
 */
suspend fun PlaceholderAssetSetup<*>.fetchAssets() =
    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, activity)
