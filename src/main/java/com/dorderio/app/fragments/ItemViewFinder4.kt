/*
 * Each call searches the holder's item view again for the view with this id, caching nothing.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder4(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke() : View = holder.itemView.findViewById(id)
}
