/*
 * On each call, finds the child with the given id in the holder's item view; null if missing or
 * not a TextView.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalChildTextViewFinderCopy(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> TextView? {
    override fun invoke(): TextView? = holder.itemView.findViewById<View?>(id) as? TextView
}
