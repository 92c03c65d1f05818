package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Looks up the view with [id] inside the item view of [holder]. */
class ItemViewFinder(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View {
    /**
     * Runs the lookup again on each call, so it reflects whatever view the holder currently has
     * bound.
     */
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
