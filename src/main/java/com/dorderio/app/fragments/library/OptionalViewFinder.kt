/*
 * On every call, looks up the id in the holder's item view, giving null when absent.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionalViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View? {
    override fun invoke(): View? = holder.itemView.findViewById(id)
}
