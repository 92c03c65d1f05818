/*
 * Looks up a child view by id in the holder's item view, repeating the lookup on every call.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(
  private val holder: RecyclerView.ViewHolder,
  private val id: Int,
) : () -> View {
  override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
