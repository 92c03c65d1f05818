/*
 * Turns a holder and id into a function that finds that item-view child whenever it is invoked.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View by {
    holder.itemView.findViewById(id)
}
