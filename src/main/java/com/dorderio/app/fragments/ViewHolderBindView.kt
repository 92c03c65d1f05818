/*
 * Finds the view with this id in the holder's item view, typed non-null, so the view must exist.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolderBindView(private val holder: RecyclerView.ViewHolder, val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
