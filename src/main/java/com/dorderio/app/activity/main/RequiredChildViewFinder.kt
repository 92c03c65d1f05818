package com.dorderio.app.activity.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * On each call, finds the child with this id in the holder's item view; a missing id throws.
 */
class RequiredChildViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
