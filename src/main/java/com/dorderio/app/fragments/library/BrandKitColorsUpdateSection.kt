/*
 * Applies a rename response: a non-null result copies the new name onto the color item and
 * palette, refreshes that item in the list and posts an update event, otherwise an error is shown.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

internal class BrandKitColorsUpdateSection(
    private val item: BrandKitColor,
    private val name: String,
    private val palette: BrandKitPalette,
    private val colors: BrandKitColors,
    private val viewHolder: BrandKitElements<BrandKitColor>.ElementViewHolder?,
) {

    suspend fun run(response: ApiResponse<JSONObject>) {
        if (response.result != null) {
            item.label = name
            palette.label = name
            colors.updateItem(item)

            BusEvent("cmdBrandKitPaletteUpdated", palette).postDelayed()
        } else
            colors.showError(true)

        // Runs after either branch, so a failed request still reaches setEditing and hideProgress.
        viewHolder?.setEditing(true)
        colors.hideProgress()
    }
}
