/*
 * Sets a color asset to a new color value. The hex string is placed on the value returned by clone
 * and sent as a PATCH body, so the asset keeps its old code until the server returns a result.
 * Failure resets the loading state and leaves the asset untouched.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.activity.LabelFormatter
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.colorToHex
import com.dorderio.app.utilities.toHttpParams

import org.json.JSONObject

private suspend fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.updatePaletteColor(holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder, placeholders: BrandKitElementsWithPlaceholders<*>, asset: BrandKitColor, color: Int) {
    // The asset itself is not changed here. Only the updater carries the new hex code.
    val updater  = asset.clone().apply { colorCode = color.colorToHex() }

    // Loading is turned on before the request, and the failure branch turns it off.
    setPlaceholdersLoading(true)

    Analytics.logEvent("Update library ${asset.type}")

    placeholders.repository.sendRequest<JSONObject>(
            endpoint = LabelFormatter.concat(getEndpoint(), "/", asset.assetId),
            method = MethodType.PATCH,
            params = updater.toJsonBody().toHttpParams()
    ).result?.let {
        // Copies the already converted hex string from updater instead of converting color again.
        asset.colorCode = updater.colorCode

        refreshPalettes()
    } ?: run {
        placeholders.setLoading()
        setPlaceholdersLoading(false)
    }
}
