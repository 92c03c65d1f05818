/*
 * A GridLayoutManager tied to a Recycler, taking its context and span count from it. Each layout
 * pass runs inside Recycler.onLayoutChildren, and smooth scrolling goes through the recycler's
 * shared smoothScroller.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Adds (or overrides) functionality for the recycler.
 *
 * - [onLayoutChildren] executes within [Recycler.onLayoutChildren].
 */
@SuppressLint("WrongConstant")
open class CoordinatedGridLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    GridLayoutManager(recycler.hostActivity, recycler.spanCount, orientation, false)
{
    /**
     * Held weakly so the manager does not keep the recycler alive; once it is collected,
     * smoothScrollToPosition does nothing.
     */
    private val recycler = WeakReference<Recycler<*>>(recycler)
    fun getRecycler(): Recycler<*>? = recycler.get()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.onLayoutChildren { super.onLayoutChildren(recycler, state) }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        getRecycler()?.let {
            it.smoothScroller.setTargetPosition(position)
            startSmoothScroll(it.smoothScroller)
        }
    }

    override fun supportsPredictiveItemAnimations() = false
}
