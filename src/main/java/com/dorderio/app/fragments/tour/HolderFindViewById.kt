/*
 * Wraps a view holder and an id as a function that looks up that view in the holder's item view on
 * every call.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HolderFindViewById(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View by {
    holder.itemView.findViewById<View>(id)
}
