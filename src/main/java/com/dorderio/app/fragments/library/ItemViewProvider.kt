/*
 * Acts as a function that looks up the view with the given id in the holder's item view on every
 * call.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewProvider(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View =
        holder.itemView.findViewById<View>(id)
}
