/*
 * Function object that searches the holder's itemView for id on every call and caches nothing.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ViewByIdFinder(val holder: RecyclerView.ViewHolder, @IdRes val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
