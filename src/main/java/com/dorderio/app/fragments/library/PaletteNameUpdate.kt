/*
 * Renames one palette by sending a PATCH with the given body to the endpoint plus the asset id. A
 * non-null result counts as success and status codes are not checked. On success the new name goes
 * on the palette, an update event is posted, the palettes refresh and the keyboard is hidden. A
 * null result resets the loading state and shows the keyboard again.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.activity.LabelFormatter
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.MethodType
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.setKeyboardShown

import okhttp3.RequestBody

import org.json.JSONObject

internal suspend fun BrandKitElementsWithPlaceholders<*>.PalettesViewHolder.updatePaletteName(placeholders: BrandKitElementsWithPlaceholders<*>, endpoint: String, palette: BrandKitPalette, updateParams: RequestBody?, context: BrandKitContext, name: String, holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder, etName: EditTextWithOnBack) {
    placeholders.repository.sendRequest<JSONObject>(
            endpoint = LabelFormatter.concat(endpoint, "/", palette.assetId),
            method = MethodType.PATCH,
            params = updateParams
    ).result?.let {
        // The label changes only after a result comes back, so a failed request keeps the old name
        // locally.
        palette.label = name


        BusEvent("cmdBrandKitPaletteUpdated", palette).postDelayed()
        refreshPalettes()
        etName.setKeyboardShown(false)
    } ?: run {
        // Success depends only on whether result is null, unlike delete, which checks the status
        // code.
        placeholders.setLoading()
        setPlaceholdersLoading(false)
        // Runs on failure only, so the keyboard comes back for another edit.
        etName.setKeyboardShown(true)
    }
}
