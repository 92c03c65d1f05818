/*
 * A LinearLayoutManager that runs each layout pass inside Recycler.onLayoutChildren and smooth
 * scrolls with the owning recycler's smoothScroller. Only the Recycler constructor stores a
 * recycler; managers built from a Context hold null, so their smoothScrollToPosition does nothing.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Adds (or overrides) functionality for the recycler.
 *
 * - [onLayoutChildren] executes within [Recycler.onLayoutChildren].
 */
@SuppressLint("WrongConstant")
open class CoordinatedLinearLayoutManager : LinearLayoutManager {

    constructor(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
        super(recycler.hostActivity, orientation, false) {
        this.recycler = WeakReference(recycler)
    }

    /**
     * Weak so the manager does not keep the recycler alive; null for both Context constructors.
     */
    private val recycler: WeakReference<Recycler<*>>?

    constructor(context: Context) : super(context) {
        this.recycler = null
    }

    fun getRecycler() = recycler?.get()

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.recycler = null
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.onLayoutChildren { super.onLayoutChildren(recycler, state) }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        getRecycler()?.let {
            it.smoothScroller.setTargetPosition(position)
            startSmoothScroll(it.smoothScroller)
        }
    }

    /**
     * Returning false means RecyclerView runs no pre-layout pass for predictive item animations
     * with this manager.
     */
    override fun supportsPredictiveItemAnimations() = false
}
