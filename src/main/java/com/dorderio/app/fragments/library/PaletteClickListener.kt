/*
 * Click listener that keeps a palette row's views, data, name and shared change flag, and on each
 * click forwards them all with the clicked view to the holder's onPaletteClick.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Ref

internal class PaletteClickListener(
    val changed: Ref.BooleanRef,
    val elements: BrandKitElementsWithPlaceholders<*>,
    val container: ViewGroup,
    val palette: BrandKitPalette,
    val editText: EditTextWithOnBack,
    val title: TextView,
    val icon: ImageView,
    val holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
    val paletteName: String,
    val context: BrandKitContext
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The holder is both the receiver and an argument of this call.
        holder.onPaletteClick(
            changed,
            elements,
            container,
            palette,
            editText,
            title,
            icon,
            holder,
            paletteName,
            context,
            v
        )
    }
}
