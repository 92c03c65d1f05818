/*
 * Function object that searches the holder's itemView hierarchy for the id on every call,
 * returning the result typed as a non-null View.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinder(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
