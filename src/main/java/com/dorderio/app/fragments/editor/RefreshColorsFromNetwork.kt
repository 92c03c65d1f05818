package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType

/**
 * Reloads color assets for the picker's own brand kit context, bypassing cached results.
 */
private suspend fun PullOutColorPicker.RefreshColorsFromNetwork() = repository.getBrandKitAssets(brandKitContext, BrandKitAssetType.COLOR, activity, refresh = true)
