/*
 * Looks up the view with this id inside the holder's current item view on every call, so the
 * result is not cached.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolderViewBinder(
    val holder: RecyclerView.ViewHolder,
    val id: Int
) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
