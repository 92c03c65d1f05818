/*
 * Invoking it searches the holder's item view for the id afresh every time, without caching.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class BindViewProviderAlt(val holder: RecyclerView.ViewHolder, @IdRes val id: Int) : () -> View {
    override operator fun invoke(): View = holder.itemView.findViewById(id)
}
