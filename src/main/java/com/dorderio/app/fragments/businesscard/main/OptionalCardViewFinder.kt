/*
 * Finds a view by id in the holder's item view on each call, returning null if it is absent or not
 * a CardView.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class OptionalCardViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> CardView? {
    override fun invoke() = holder.itemView.findViewById<View>(id) as? CardView
}
