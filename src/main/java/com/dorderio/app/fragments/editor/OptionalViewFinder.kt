/*
 * Looks up a view by id in the holder's current item view on each call, possibly null.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalViewFinder(val holder: RecyclerView.ViewHolder, @IdRes val viewId: Int) : () -> View? {
    override fun invoke(): View? = holder.itemView.findViewById(viewId)
}
