package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class RequiredViewFinder(val holder: RecyclerView.ViewHolder, @IdRes val viewId: Int) : () -> View {
    /**
     * The view is looked up on every call and never cached. If no view has this id, the non-null
     * return type makes Kotlin throw.
     */
    override fun invoke(): View = holder.itemView.findViewById(viewId)
}
