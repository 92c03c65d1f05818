/*
 * Finds a view by id in the holder's item view on each call, returning null if it is absent or not
 * an ImageView.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class OptionalImageViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> ImageView? {
    override fun invoke() = holder.itemView.findViewById<View>(id) as? ImageView
}
