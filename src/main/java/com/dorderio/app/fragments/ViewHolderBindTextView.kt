/*
 * Finds the view with this id in the holder's item view; null when it is absent or not a TextView.
 */
package com.dorderio.app.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ViewHolderBindTextView(private val holder: RecyclerView.ViewHolder, val id: Int) : () -> TextView? {
    override fun invoke() = holder.itemView.findViewById<View?>(id) as? TextView
}
