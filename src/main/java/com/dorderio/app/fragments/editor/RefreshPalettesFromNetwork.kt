package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType

/**
 * Reloads palette assets for the picker's own brand kit context, bypassing cached results.
 */
private suspend fun PullOutColorPicker.RefreshPalettesFromNetwork() = repository.getBrandKitAssets(brandKitContext, BrandKitAssetType.PALETTE, activity, refresh = true)
