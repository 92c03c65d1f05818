/*
 * Auto-scrolls a list while a drag hovers near its top or bottom edge. onDrag stores the drag's
 * screen Y in dragY, scrolls once and schedules the runnable, which keeps scrolling every 40 ms
 * until computeScrollDelta returns 0. ACTION_DRAG_ENDED clears both. The list scrolled is the
 * parent fragment's Recycler when there is one, otherwise the given Recycler. Both are held weakly
 * so the listener doesn't keep them alive.
 */
package com.dorderio.app.fragments

import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.logThrowable
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

open class ScrollOnDragListener(recycler: Recycler<*>) : View.OnDragListener {
    val recyclerRef = WeakReference(recycler)

    /**
     * Falls back to the given recycler when its fragment has no parent or the parent isn't a
     * Recycler.
     */
    private val parentRecyclerRef = WeakReference(recycler.fragment?.parentFragment as? Recycler<*> ?: recycler)

    private val edgeThreshold = dpToPixelsInt(48)
    internal var bottomInset = 0
    /**
     * The bottom band is widened by the system bottom inset, so scrolling starts above the area
     * covered by system bars.
     */
    val scrollThreshold get() = edgeThreshold + bottomInset

    /**
     * Null once the recycler is collected or its fragment is inactive, which makes
     * computeScrollDelta return 0.
     */
    val recyclerView: RecyclerView?
        get() {
            val r = recyclerRef.get()
            return if (r == null || r.isFragmentInactive) null else r.recyclerView
        }

    private val parentRecyclerView: RecyclerView?
        get() {
            val r = parentRecyclerRef.get()
            return if (r == null || r.isFragmentInactive) null else r.recyclerView
        }

    private val h = Handler(Looper.getMainLooper())

    // Keeps scrolling while the drag stays near an edge
    private val runnable = object : Runnable {
        override fun run() {
            val delta = computeScrollDelta()

            if (delta != 0) {
                parentRecyclerView?.scrollBy(0, delta)
                h.postDelayed(this, 40L)
            } else
                h.removeCallbacks(this)
        }
    }
    /**
     * Scratch arrays for getLocationOnScreen, reused on every event: l for computeScrollDelta and
     * l2 for onDrag.
     */
    private val l = IntArray(2)
    private val l2 = IntArray(2)

    /**
     * The inset is tracked only when the fragment is active; otherwise it stays 0 until
     * updateBottomInset sets it.
     */
    init {
        if (recycler.isFragmentInactive.not())
            recycler.recyclerView.setOnApplyWindowInsets {
                bottomInset = it.systemWindowInsetBottom
            }
    }

    /**
     * Returns 0 unless the drag lies within the given list's height (when that list is nested) and
     * inside an edge band of the parent. The value grows with depth into the band. E.g. with a 144
     * px threshold, a Y 50 px below the top gives -94. With height 2000 and no inset, a Y of 1950
     * gives +94.
     */
    private fun computeScrollDelta(): Int {
        val v = parentRecyclerView ?: return 0
        val v2 = recyclerView ?: return 0

        if (v2 != v) {
            v2.getLocationOnScreen(l)

            dragY.let { dragY ->
                val y2 = l[1]

                (dragY - y2).let { touchYRelativeToView ->
                    if (touchYRelativeToView < 0 || touchYRelativeToView > v2.height)
                        return 0
                }
            }
        }

        v.getLocationOnScreen(l)

        return dragY.let { dragY ->
            val y2 = l[1]

            dragY - y2
        }.let { touchYRelativeToParent ->
            when {
                touchYRelativeToParent < edgeThreshold -> touchYRelativeToParent - edgeThreshold // Scroll up
                touchYRelativeToParent > v.height - scrollThreshold -> touchYRelativeToParent - v.height + scrollThreshold // Scroll down
                else -> 0
            }
        }
    }

    fun updateBottomInset(bottom: Int) {
        bottomInset = bottom
    }

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (v != null && event != null && event.action == DragEvent.ACTION_DRAG_LOCATION) {
            try {
                v.getLocationOnScreen(l2)

                // Converts the event's view-relative Y to screen coordinates, the space that
                // computeScrollDelta compares against.
                dragY = event.y.toInt() + l2[1]
                // Any pending repeat is cancelled first, so at most one runnable is queued.
                h.removeCallbacks(runnable)

                val delta = computeScrollDelta()

                if (delta != 0) {
                    h.postDelayed(runnable, 40L)
                    parentRecyclerView?.scrollBy(0, delta)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        } else if (event != null && event.action == DragEvent.ACTION_DRAG_ENDED) {
            dragY = 0
            h.removeCallbacks(runnable)
        }

        // Returns true for STARTED and ENTERED so that the view keeps receiving location and end
        // events.
        return event != null && event.action == DragEvent.ACTION_DRAG_STARTED ||
                event != null && event.action == DragEvent.ACTION_DRAG_ENTERED
    }

    companion object {
        /**
         * Shared by every instance, so all listeners read the latest drag position.
         */
        private var dragY = 0
    }
}
