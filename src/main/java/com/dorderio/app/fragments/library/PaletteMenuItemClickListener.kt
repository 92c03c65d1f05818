/*
 * Forwards a click in a palette's popup menu to the palette view holder, passing along all the
 * state captured when the menu was built.
 */
package com.dorderio.app.fragments.library

import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Ref

/**
 * Each instance is bound to one palette, together with the query and context that were current
 * when its menu was opened.
 */
class PaletteMenuItemClickListener(
    private val elementsView: BrandKitElementsWithPlaceholders<*>,
    private val searchChanged: Ref.BooleanRef,
    private val searchField: EditTextWithOnBack,
    private val label: TextView,
    private val icon: ImageView,
    private val container: ViewGroup,
    private val holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
    private val query: String,
    private val model: BrandKitPalette,
    private val brandKitContext: BrandKitContext
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        holder.onPaletteMenuItemClick(
            elementsView,
            searchChanged,
            searchField, label, icon, container,
            holder,
            query, model, brandKitContext, item
        )

        // The click always counts as handled, whichever menu item was chosen.
        return true
    }
}
