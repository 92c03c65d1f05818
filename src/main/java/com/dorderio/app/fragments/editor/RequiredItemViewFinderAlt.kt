/*
 * Looks up a view by id in the holder's item view on each call; the non-null return type makes a
 * missing id throw.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class RequiredItemViewFinderAlt(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {
    override operator fun invoke(): View = holder.itemView.findViewById(id)
}
