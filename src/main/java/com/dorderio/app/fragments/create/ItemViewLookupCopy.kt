/*
 * Same lookup as ItemViewLookup: each invoke searches the holder's itemView for the view with this
 * id.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ItemViewLookupCopy(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
