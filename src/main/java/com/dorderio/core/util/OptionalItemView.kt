/*
 * Each call searches the holder's itemView for the id, giving null if absent.
 */
package com.dorderio.core.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionalItemView(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View? {
    override fun invoke() = holder.itemView.findViewById<View>(id)
}
