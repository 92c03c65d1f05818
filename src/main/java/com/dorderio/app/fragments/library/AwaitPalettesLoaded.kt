/*
 * Hands the two loading flags, the error flag, the holder and the placeholders unchanged to
 * finishLoading and returns its result.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref

private suspend fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.awaitPalettesLoaded(colorsLoaded: Ref.BooleanRef, palettesLoaded: Ref.BooleanRef, error: Ref.BooleanRef, holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder, placeholders: BrandKitElementsWithPlaceholders<*>) = finishLoading(colorsLoaded, palettesLoaded, error, holder, placeholders)
