/*
 * Looks up a view by id in the holder's item view on each call, giving null when it is absent or
 * not a TextView.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class OptionalTextViewFinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> TextView? {
    override operator fun invoke() = holder.itemView.findViewById<View>(id) as? TextView
}
