package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType

/**
 * Yields null without a request when there is no company brand kit context.
 */
private suspend fun PullOutColorPicker.RefreshPalettesFromBrandKit() =
    getCompanyBrandKitContext()?.let { repository.getBrandKitAssets(it, BrandKitAssetType.PALETTE, activity, refresh = true) }
