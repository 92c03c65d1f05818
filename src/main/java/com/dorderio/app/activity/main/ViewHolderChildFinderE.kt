/*
 * Function object that searches the holder's itemView for the child with id at call time, so
 * repeated calls repeat the lookup.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolderChildFinderE(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
  override fun invoke(): View {
    return holder.itemView.findViewById(id)
  }
}
