package com.dorderio.app.fragments

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View? {
    override fun invoke(): View? {
        // Looked up again each time it is invoked, and null when the item view holds no such id.
        return holder.itemView.findViewById(id)
    }
}
