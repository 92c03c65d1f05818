// Stand-in for LoopingLayout's LoopingSnapHelper (com.github.beksomega:loopinglayout, not served here): settles the looping row on the item nearest its centre once scrolling stops.
package com.bekawestberg.loopinglayout.library

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class LoopingSnapHelper : LinearSnapHelper() {

    /** Adapter positions wrap around, so a fling keeps its own momentum and the row snaps once it comes to rest. */
    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int =
        RecyclerView.NO_POSITION
}
