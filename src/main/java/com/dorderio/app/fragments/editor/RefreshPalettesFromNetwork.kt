/*
 * Fetches PALETTE assets through the repository, keyed by the picker's own brandKitContext.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.fetchAssets

private suspend fun PullOutColorPicker.RefreshPalettesFromNetwork() = repository.fetchAssets(brandKitContext, BrandKitAssetType.PALETTE, activity)
