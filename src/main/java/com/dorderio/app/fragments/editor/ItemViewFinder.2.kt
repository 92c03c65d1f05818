package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View {

    /**
     * Looks the view up on each call, so a rebound holder yields its current child.
     */
    override fun invoke(): View = holder.itemView.findViewById(id)
}
