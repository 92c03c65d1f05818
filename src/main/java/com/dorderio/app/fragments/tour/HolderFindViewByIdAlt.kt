/*
 * Does the same lookup as an explicit invoke override, so each call searches the holder's item
 * view for the id.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HolderFindViewByIdAlt(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
