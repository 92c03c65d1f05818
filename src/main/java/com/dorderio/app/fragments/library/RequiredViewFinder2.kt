/*
 * Finds the id in the holder's item view per call; a missing view fails the non-null return.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinder2(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
