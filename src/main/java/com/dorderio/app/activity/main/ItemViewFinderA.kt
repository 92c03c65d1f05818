/*
 * Zero-argument function that searches the holder's itemView for id each time it is invoked,
 * caching nothing between calls.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.Function0 as ViewProvider

class ItemViewFinderA(val holder: RecyclerView.ViewHolder, val id: Int) : ViewProvider<View> {
    override operator fun invoke(): View = holder.itemView.findViewById<View>(id)
}
