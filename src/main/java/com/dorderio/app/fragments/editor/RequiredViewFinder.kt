/*
 * Looks up a view by id in a ViewHolder's item view on every call.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinder<T : View>(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() =
        holder.itemView.findViewById(id) as T
}
