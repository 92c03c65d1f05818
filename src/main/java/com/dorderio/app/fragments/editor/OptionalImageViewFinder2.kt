/*
 * Finds an ImageView by id inside a ViewHolder's item view whenever invoked.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class OptionalImageViewFinder2(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> ImageView? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() =
        holder.itemView.findViewById<View>(id) as? ImageView
}
