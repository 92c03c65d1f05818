/*
 * Function object that looks up the id under the holder's itemView on each call, with no caching,
 * returning a non-null View type.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinderJ(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
