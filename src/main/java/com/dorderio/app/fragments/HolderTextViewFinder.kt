/*
 * Callable that finds a view by id in the holder's item view, yielding null when absent or not a
 * TextView.
 */
package com.dorderio.app.fragments

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HolderTextViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> TextView? {
    override fun invoke(): TextView? {
        return holder.itemView.findViewById(id) as? TextView
    }
}
