/*
 * A callable that looks up the child view by id in the holder's item view.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HolderViewFinder(val holder: RecyclerView.ViewHolder, val id: Int) : () -> View {

  override fun invoke(): View = holder.itemView.findViewById(id)
}
