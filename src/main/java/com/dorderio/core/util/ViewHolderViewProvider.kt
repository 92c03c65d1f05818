/*
 * Looks up the view with this id inside the holder's item view on every call.
 */
package com.dorderio.core.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolderViewProvider(private val holder: RecyclerView.ViewHolder, private val viewId: Int) : () -> View {
    override operator fun invoke(): View = holder.itemView.findViewById(viewId)
}
