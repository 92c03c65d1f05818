package com.dorderio.app.widget

import android.graphics.Rect
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Replays quick scrolls that were fully consumed by the [AppBarLayout] as a fling once the nested scroll stops,
 * and ignores requests to bring child rectangles on screen while the [ExpansionManager] reports it as expanded.
 */
class NestedScrollViewBehavior(
  private val expansionManager: ExpansionManager? = null
) : AppBarLayout.Behavior() {

  private var lastDy = 0
  private var accumulatedScroll = 0
  private var scrolledLayout: WeakReference<AppBarLayout>? = null

  override fun onRequestChildRectangleOnScreen(
    coordinatorLayout: CoordinatorLayout,
    child: AppBarLayout,
    rectangle: Rect,
    immediate: Boolean
  ): Boolean =
    expansionManager?.isExpanded() != true && super.onRequestChildRectangleOnScreen(
      coordinatorLayout, child, rectangle, immediate
    )

  override fun onNestedPreScroll(
    coordinatorLayout: CoordinatorLayout,
    child: AppBarLayout,
    target: View,
    dx: Int,
    dy: Int,
    consumed: IntArray,
    type: Int
  ) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

    // Any upward scroll discards what was accumulated so far.
    if (dy < 0)
      accumulatedScroll = 0

    // Accumulate positive scrolls that were fully consumed and differ enough from the previous one,
    // to be replayed as a fling in onStopNestedScroll.
    if (dy > 0 && consumed[1] == dy && MIN_SCROLL_DELTA < abs(lastDy - dy)) {
      // Held weakly so the behavior doesn't keep a detached app bar alive.
      scrolledLayout = WeakReference(child)
      // Each qualifying step is amplified, e.g. three steps of 10px give a fling velocity of 600.
      accumulatedScroll += dy * SCROLL_MULTIPLIER
    }

    // Updated on every call, so the delta check always compares against the immediately preceding
    // step.
    lastDy = dy
  }

  override fun onStartNestedScroll(
    parent: CoordinatorLayout,
    child: AppBarLayout,
    directTargetChild: View,
    target: View,
    nestedScrollAxes: Int,
    type: Int
  ): Boolean {
    // Zero-velocity fling before handing over to the default behaviour.
    onNestedFling(parent, child, target, 0f, 0f, false)
    return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
  }

  override fun onStopNestedScroll(parent: CoordinatorLayout, abl: AppBarLayout, target: View, type: Int) {
    // Replay the accumulated scroll as a fling on the layout that consumed it.
    if (accumulatedScroll > 0)
      scrolledLayout?.get()?.let {
        onNestedFling(parent, it, target, 0f, accumulatedScroll.toFloat(), false)
        accumulatedScroll = 0
        lastDy = 0
        scrolledLayout = null
      }
    super.onStopNestedScroll(parent, abl, target, type)
  }

  /**
   * When expanded, requests to scroll a child rectangle into view are ignored.
   */
  interface ExpansionManager {
    fun isExpanded(): Boolean
    fun setExpanded(expanded: Boolean)
  }

  companion object {
    const val MIN_SCROLL_DELTA = 4
    const val SCROLL_MULTIPLIER = 20
  }

}
