/*
 * Finds the child view with the stored id inside the holder's item view whenever invoked.
 */
package com.dorderio.app.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.Function0 as ViewProvider

class ItemGetter(private val holder: RecyclerView.ViewHolder, private val id: Int): ViewProvider<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
