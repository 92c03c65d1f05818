package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Looks up a child of the holder's item view by id
class ItemViewFinder4(val holder: RecyclerView.ViewHolder, val id: Int) : () -> View {
    /**
     * Looked up on each call, so it returns the view of whatever item the holder is bound to now.
     */
    override fun invoke(): View = holder.itemView.findViewById(id)
}
