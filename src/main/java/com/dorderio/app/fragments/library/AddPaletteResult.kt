/*
 * When an add-palette request returns a body, turns it into a palette placed first in the brand
 * kit's palette list, inserts a SECTION placeholder named name and linked to it, scrolls there and
 * makes it the edited palette. An empty result shows an error instead, and progress is hidden
 * either way.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

fun BrandKitColors.addPaletteResult(name: String, result: ApiResponse<JSONObject>) {
    result.result?.let { response ->
        val bkd = BrandKitPalette(response)
        getBrandKitPalettes(brandKitContext)?.apply {
            add(0, bkd)
        }

        val position: Int
        val adapterPosition: Int
        val item = createPlaceholder("SECTION").apply {
            label = name
            palette = bkd.paletteId
        }

        // The new palette goes before the first section, or at the end if there is none
        position = items
            .indexOfFirst { it.type == "SECTION" }
            .takeIf { it >= 0 }
            ?: items.size

        add(position, item, false)
        // The index is read back after the add and converted to an adapter position, so the scroll
        // targets where the item landed.
        adapterPosition = toAdapterPosition(items.indexOf(item))
        scrollToPosition(adapterPosition)

        editingColor = null
        targetPalette = bkd
        refreshEditingState()
    } ?: showError(true)

    hideProgress()
}
