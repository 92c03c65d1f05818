/*
 * Looks up a view by id in the holder's item view on each call, giving null when it is absent or
 * not an ImageView.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class OptionalImageViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> ImageView? {
    override operator fun invoke() = holder.itemView.findViewById<View>(id) as? ImageView
}
