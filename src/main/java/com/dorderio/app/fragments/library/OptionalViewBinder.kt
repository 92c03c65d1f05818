/*
 * Looks up a view by id in the holder's item view on each call, giving null when it is absent or
 * of another type.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalViewBinder<out T : View>(
    private val holder: RecyclerView.ViewHolder,
    @IdRes private val id: Int
) : () -> T? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T? = holder.itemView.findViewById<View>(id) as? T
}
