/*
 * Returns the view with the given id from the holder's item view, looked up again on every call,
 * with no type check.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.Function0 as ViewProvider

class OtherItemViewBinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : ViewProvider<View> {
    override fun invoke(): View =
        holder.itemView.findViewById(id)
}
