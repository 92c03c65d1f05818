package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.lang.ref.WeakReference

/**
 * Adds (or overrides) functionality for the recycler.
 *
 * - [onItemsRemoved] ignores the "Array index out of range: -1" crash of the base implementation.
 * - [onLayoutChildren] executes within [Recycler.onLayoutChildren].
 */
open class CoordinatedStaggeredGridLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    StaggeredGridLayoutManager(recycler.spanCount, orientation)
{
    /**
     * Weak reference, so the recycler and its activity can be collected while this manager is
     * still alive.
     */
    private val recycler = WeakReference<Recycler<*>>(recycler)
    fun getRecycler(): Recycler<*>? = recycler.get()

    /**
     * Swallows the [ArrayIndexOutOfBoundsException] with the message "Array index out of range: -1" thrown by the
     * base implementation; any other exception is rethrown.
     */
    override fun onItemsRemoved(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        try {
            super.onItemsRemoved(recyclerView, positionStart, itemCount)
        } catch(e: ArrayIndexOutOfBoundsException) {
            // Only the exact base-class message is swallowed, so any other index error from a
            // removal still surfaces.
            if (e.message != "Array index out of range: -1")
                throw e
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.onLayoutChildren { super.onLayoutChildren(recycler, state) }
    }

    /**
     * Without a live recycler the request is dropped, because the recycler supplies the smooth
     * scroller.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        getRecycler()?.let {
            it.smoothScroller.setTargetPosition(position)
            startSmoothScroll(it.smoothScroller)
        }
    }

    /**
     * Turned off, which makes layout skip predictive animations during item changes.
     */
    override fun supportsPredictiveItemAnimations() = false
}
