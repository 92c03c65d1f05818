/*
 * Function object that searches the holder's itemView hierarchy for the id on every call, yielding
 * null when no view has that id.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionalViewFinder(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View? {
    override fun invoke(): View? = holder.itemView.findViewById<View?>(id) as? View
}
