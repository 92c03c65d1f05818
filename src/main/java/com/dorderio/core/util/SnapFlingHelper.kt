/*
 * Makes a PagerSnapHelper snap more gently. Fling velocities are scaled by velocityScale before
 * the base class sees them, and the chosen snap position is held to at most one item either side
 * of the first visible item.
 */
package com.dorderio.core.util

import android.view.View.NO_ID
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.ranges.coerceIn as clamp
import kotlin.math.max

/**
 * Pager snap helper that scales fling velocity and snaps no further than one item away from the first visible one.
 */
class SnapFlingHelper(private val velocityScale: Float = 0.34f) : PagerSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        // NO_ID equals -1; a layout manager that is not a LinearLayoutManager gets this value and
        // skips the clamp.
        val i = (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: NO_ID.toInt()
        val superFindTargetSnapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        if (i == NO_ID.toInt())
            return superFindTargetSnapPosition
        // With the first visible item at 5 and 20 items, a base result of 9 becomes 6; with the
        // first visible item at 0 the range is 0 to 1.
        return superFindTargetSnapPosition.clamp(max(0, i - 1), minOf(layoutManager.itemCount - 1, i + 1))
    }

    /**
     * With the default scale of 0.34, a fling of 3000 px/s reaches the base class as 1020.
     */
    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return super.onFling(
            (velocityX * velocityScale).toInt(),
            (velocityY * velocityScale).toInt()
        )
    }
}
