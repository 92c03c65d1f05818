package com.dorderio.app.utilities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Looks up the child view with [id] in the item view of [holder]. */
class ViewHolderChildLookup(val holder: RecyclerView.ViewHolder, val id: Int) : () -> View {
    /**
     * Runs the lookup on each call, so it sees the holder's current item view.
     */
    override fun invoke(): View = holder.itemView.findViewById(id)
}
