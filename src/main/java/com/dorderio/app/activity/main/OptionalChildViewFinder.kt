/*
 * On each call, finds the child with the given id in the holder's item view, returning null when
 * none exists.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalChildViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View? {
    override fun invoke(): View? = holder.itemView.findViewById<View?>(id)
}
