/*
 * Function object that looks up the view with viewId in a holder's item view on each call.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinder(val holder: RecyclerView.ViewHolder, val viewId: Int) : () -> View {
    override operator fun invoke(): View = holder.itemView.findViewById(viewId)
}
