package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.brandKitColors
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.businesscards.R
import com.dorderio.core.base.identifierOf
import com.dorderio.core.util.inflateAndAdd
import kotlin.jvm.internal.Ref

// Rebinds the colors and palettes once both of them have finished loading
suspend fun BrandKitElementsWithPlaceholders<*>.applyCompletion(
    colorsLoaded: Ref.BooleanRef,
    palettesLoaded: Ref.BooleanRef,
    error: Ref.BooleanRef,
    holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder
) {
    // Runs after each loader but only acts once both flags are true.
    if (!colorsLoaded.element || !palettesLoaded.element) return

    // On any error every cell of every chunk is bound to an empty color, ignoring partial data.
    if (error.element) {
        holder.palettesGroup.run {
            for (chunkNum in 0 until childCount)
                getChildAt(chunkNum).run {
                    for (i in 1..6)
                        (findViewById<View>(identifierOf("b$i", "id")) as? ViewGroup)?.let {
                            holder.bindColor(it, null, null, true)
                        }
                }
        }

        refreshEditable()
    } else { // There are no errors
        // Bind the first colors to the cells of the first chunk
        holder.palettesGroup.getChildAt(0).let { chunk ->
            for (i in 1..6) {
                (chunk.findViewById<View>(identifierOf("b$i", "id")) as? ViewGroup)?.let { v ->
                    val color = brandKitContext.brandKitColors?.getOrNull(i - 1)

                    holder.bindColor(v, color, refresh = false)
                }
            }
        }

        // Palettes without colors are left out unless editable
        var palettes = if (editable) brandKitContext.brandKitPalettes else {
            brandKitContext.brandKitPalettes?.filter { p ->
                p.colors.any()
            }
        }

        // Remove surplus palette views
        while (holder.container.childCount - 1 > (palettes?.size ?: 0))
            // Child 0 is not a palette view, so views are removed from index 1 and counted as
            // childCount - 1.
            holder.container.removeViewAt(1)

        // Add a palette view if there are palettes but none is shown
        while (holder.container.childCount - 1 < (1).coerceAtMost(palettes?.size ?: 0))
            holder.container.inflateAndAdd(R.layout.item_brand_kit_palette_limited, true)

        // Bind every palette but the last one
        val limitedPalettes = palettes?.takeIf { it.size <= 1 } ?: palettes?.dropLast(1)

        // Palette i goes to child i + 1 because child 0 is not a palette.
        limitedPalettes?.forEachIndexed { i, palette ->
            (holder.container.getChildAt(i + 1) as? ViewGroup)?.let { v ->
                holder.bindPalette(v, palette)
            }
        }
    }

    // Once binding is complete, no longer show the placeholders
    holder.updatePlaceholders(enable = false)
}
