/*
 * Fetches the brand kit palettes, then marks the palettes as loaded and asks the holder to check
 * whether both loads have finished.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref

suspend fun BrandKitElementsWithPlaceholders<*>.loadPalettes(
    error: Ref.BooleanRef,
    colorsLoaded: Ref.BooleanRef,
    palettesLoaded: Ref.BooleanRef,
    holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder
) {
    val result = repository.fetchAssets(brandKitContext, BrandKitAssetType.PALETTE, activity)
    // The error flag is only ever set here, so a failure in either load stays recorded.
    if (!result.isSuccess)
        error.element = true

    // This is set even when the fetch fails, so the completion check never waits forever on
    // palettes.
    palettesLoaded.element = true
    holder.checkCompletion(colorsLoaded, palettesLoaded, error, this)
}
