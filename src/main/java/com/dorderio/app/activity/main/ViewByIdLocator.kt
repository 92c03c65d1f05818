/*
 * Callable that looks up idRes inside the holder's itemView anew each time it is invoked.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ViewByIdLocator(val holder: RecyclerView.ViewHolder, @IdRes val idRes: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById(idRes)
}
