/*
 * Finds the view with this id in the holder's item view, or null when it is absent.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolderBindOptionalView(private val holder: RecyclerView.ViewHolder, val id: Int) : () -> View? {
    override fun invoke() = holder.itemView.findViewById<View?>(id)
}
