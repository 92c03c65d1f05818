/*
 * Deletes one palette asset on the server with an empty DELETE request. A status of 204 or 404
 * removes the palette from the context's list, posts an update event and refreshes the palettes.
 * Any other status resets the placeholders' loading state and leaves the palette in place.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.activity.LabelFormatter
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.network.MethodType

import org.json.JSONObject

internal suspend fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.deletePalette(placeholders: BrandKitElementsWithPlaceholders<*>, endpoint: String, palette: BrandKitPalette, context: BrandKitContext, holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder) {
    // The URL is the endpoint, a slash, then the palette's asset id. Success is judged by the
    // status code here, not by the body.
    placeholders.repository.sendRequest<JSONObject>(
            endpoint = LabelFormatter.concat(endpoint, "/", palette.assetId),
            method = MethodType.DELETE,
            params = null
    ).status.let { statusCode ->
        // A palette that is already gone counts as deleted
        if (statusCode == 204 || statusCode == 404) {
            context.brandKitPalettes?.remove(palette)
            // flag = true is posted for a delete, which a rename does not pass.
            BusEvent("cmdBrandKitPaletteUpdated", data = palette, flag = true).postDelayed()

            refreshPalettes()
        } else {
            // Reached on statuses such as 500. The local list is left as is, so the palette stays
            // shown.
            placeholders.setLoading()
            setPlaceholdersLoading(false)
        }
    }
}
