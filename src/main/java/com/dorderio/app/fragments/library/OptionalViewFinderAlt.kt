/*
 * Each invocation searches the holder's current item view for the id and returns null if missing.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionalViewFinderAlt(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View? {
    override fun invoke(): View? = holder.itemView.findViewById(id)
}
