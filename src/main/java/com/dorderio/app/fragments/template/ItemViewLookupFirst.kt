/*
 * Function object that, each time it is invoked, searches the holder's item view for the child
 * with the given id.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewLookupFirst(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View {
        val second = holder.itemView.findViewById<View>(id)
        return second
    }
}
