/*
 * Looks up a view by id in the holder's current item view on each call, typed non-null.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinderSecond(val holder: RecyclerView.ViewHolder, @IdRes val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(viewId)
}
