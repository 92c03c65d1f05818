/*
 * Defers a view lookup: each invocation searches the holder's item view for id anew.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewByIdProvider(val holder: RecyclerView.ViewHolder, val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
