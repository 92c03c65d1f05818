/*
 * Fetches COLOR brand-kit assets through the repository for the picker's company context.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.fetchAssets

/**
 * Null, with no fetch, when there is no company context.
 */
private suspend fun PullOutColorPicker.RefreshColorsFromBrandKit() = getCompanyBrandKitContext()?.let { repository.fetchAssets(it, BrandKitAssetType.COLOR, activity) }
