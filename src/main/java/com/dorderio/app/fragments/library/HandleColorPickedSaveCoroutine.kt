/*
 * Builds a new color asset from the picked integer color, converted with toColorCode, and saves it
 * under key through saveColor.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.utilities.toColorCode

internal suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.handleColorPickedSaveCoroutine(key: String, color: Int) {
    val asset = BrandKitColor()
    asset.colorCode = color.toColorCode()
    saveColor(asset, key)
}
