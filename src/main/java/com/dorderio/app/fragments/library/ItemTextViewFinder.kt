/*
 * Each call looks up the id in the holder's item view and returns it only if it is a TextView,
 * otherwise null.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.Function0 as ViewProvider

class ItemTextViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? =
        holder.itemView.findViewById<View>(id) as? TextView
}
