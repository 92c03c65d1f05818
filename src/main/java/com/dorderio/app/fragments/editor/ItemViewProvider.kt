/*
 * Returns a function that finds the view with id inside holder.itemView on each call.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewProvider<out V : View>(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> V {
    override fun invoke(): V = holder.itemView.findViewById<V>(id)
}
