/*
 * Finds a CardView by id inside a ViewHolder's item view on each call.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class OptionalCardViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> CardView? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() =
        holder.itemView.findViewById<View>(id) as? CardView
}
