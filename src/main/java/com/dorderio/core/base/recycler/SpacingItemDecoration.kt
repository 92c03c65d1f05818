package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Puts [Recycler.spacing] between the items of a recycler: half of it on each side of every item
 * view, so neighbouring items end up one full spacing apart. Nothing is added while the spacing is 0.
 */
class SpacingItemDecoration(recycler: Recycler<*>) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = recyclerRef.get()?.spacing ?: return
        if (spacing <= 0)
            return
        val half = spacing / 2
        outRect.set(half, half, spacing - half, spacing - half)
    }
}
