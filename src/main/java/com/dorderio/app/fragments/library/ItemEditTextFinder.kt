/*
 * Each call looks up the id in the holder's item view and returns it only if it is an
 * EditTextWithOnBack, otherwise null.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.Function0 as ViewProvider

class ItemEditTextFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : ViewProvider<View?> {
    override fun invoke(): View? =
        holder.itemView.findViewById<View>(id) as? EditTextWithOnBack
}
