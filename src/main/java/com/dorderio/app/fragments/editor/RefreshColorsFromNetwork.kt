/*
 * Fetches COLOR assets through the repository, keyed by the picker's own brandKitContext.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.fetchAssets

private suspend fun PullOutColorPicker.RefreshColorsFromNetwork() = repository.fetchAssets(brandKitContext, BrandKitAssetType.COLOR, activity)
