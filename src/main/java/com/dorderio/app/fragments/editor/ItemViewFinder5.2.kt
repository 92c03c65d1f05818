package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Looks the view up again on each call, so it follows whatever the holder's item view currently
 * holds.
 */
class ItemViewFinder5(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
