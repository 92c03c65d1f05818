/*
 * Each call searches the holder's item view for this ID; nothing is cached.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinderD(private val holder: RecyclerView.ViewHolder, private val id: Int): () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
