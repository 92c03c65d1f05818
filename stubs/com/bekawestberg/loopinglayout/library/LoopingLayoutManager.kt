// Stand-in for LoopingLayout's LoopingLayoutManager (com.github.beksomega:loopinglayout, not served here): lays items out in one row or column that repeats endlessly in both directions.
package com.bekawestberg.loopinglayout.library

import android.content.Context
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LoopingLayoutManager @JvmOverloads constructor(
    context: Context,
    val orientation: Int = RecyclerView.VERTICAL,
) : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    private val horizontal get() = orientation == RecyclerView.HORIZONTAL

    /** Adapter index and start offset of the first view, kept across layouts. */
    private var anchorIndex = 0
    private var anchorOffset = 0

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
        if (horizontal) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    override fun isAutoMeasureEnabled() = true

    override fun canScrollHorizontally() = horizontal

    override fun canScrollVertically() = !horizontal

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            return
        }

        getChildAt(0)?.let {
            anchorIndex = getPosition(it)
            anchorOffset = startOf(it) - paddedStart
        }
        anchorIndex = anchorIndex.mod(itemCount)

        detachAndScrapAttachedViews(recycler)

        var index = anchorIndex
        var edge = paddedStart + anchorOffset
        while (edge < paddedEnd) {
            val size = addAt(recycler, index, edge, atEnd = true)
            if (size <= 0)
                break
            edge += size
            index = (index + 1).mod(itemCount)
        }
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        if (horizontal) scrollBy(dx, recycler) else 0

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        if (!horizontal) scrollBy(dy, recycler) else 0

    override fun scrollToPosition(position: Int) {
        anchorIndex = position
        anchorOffset = 0
        removeAllViews()
        requestLayout()
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        startSmoothScroll(LinearSmoothScroller(recyclerView.context).apply { targetPosition = position })
    }

    /** Higher adapter indices always lie towards the end of the row. */
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF =
        if (horizontal) PointF(1f, 0f) else PointF(0f, 1f)

    /** Views are added on the side the content moves away from, so the whole delta is always consumed. */
    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (childCount == 0 || delta == 0 || itemCount == 0)
            return 0

        if (delta > 0) {
            while (true) {
                val last = getChildAt(childCount - 1) ?: break
                val end = endOf(last)
                if (end - delta >= paddedEnd || addAt(recycler, (getPosition(last) + 1).mod(itemCount), end, atEnd = true) <= 0)
                    break
            }
        } else {
            while (true) {
                val first = getChildAt(0) ?: break
                val start = startOf(first)
                if (start - delta <= paddedStart || addAt(recycler, (getPosition(first) - 1).mod(itemCount), start, atEnd = false) <= 0)
                    break
            }
        }

        if (horizontal) offsetChildrenHorizontal(-delta) else offsetChildrenVertical(-delta)

        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i) ?: continue
            if (endOf(child) <= paddedStart || startOf(child) >= paddedEnd)
                removeAndRecycleView(child, recycler)
        }
        return delta
    }

    /** Adds the view for [index] starting (or, before the first view, ending) at [edge]; returns its size along the row. */
    private fun addAt(recycler: RecyclerView.Recycler, index: Int, edge: Int, atEnd: Boolean): Int {
        val view = recycler.getViewForPosition(index)
        if (atEnd) addView(view) else addView(view, 0)
        measureChildWithMargins(view, 0, 0)
        val size = if (horizontal) decoratedWidthWithMargins(view) else decoratedHeightWithMargins(view)
        val start = if (atEnd) edge else edge - size
        if (horizontal)
            layoutDecoratedWithMargins(view, start, paddingTop, start + size, paddingTop + decoratedHeightWithMargins(view))
        else
            layoutDecoratedWithMargins(view, paddingLeft, start, paddingLeft + decoratedWidthWithMargins(view), start + size)
        return size
    }

    private val paddedStart get() = if (horizontal) paddingLeft else paddingTop

    private val paddedEnd get() = if (horizontal) width - paddingRight else height - paddingBottom

    private fun margins(view: View) = view.layoutParams as RecyclerView.LayoutParams

    private fun decoratedWidthWithMargins(view: View) = getDecoratedMeasuredWidth(view) + margins(view).leftMargin + margins(view).rightMargin

    private fun decoratedHeightWithMargins(view: View) = getDecoratedMeasuredHeight(view) + margins(view).topMargin + margins(view).bottomMargin

    private fun startOf(view: View) =
        if (horizontal) getDecoratedLeft(view) - margins(view).leftMargin else getDecoratedTop(view) - margins(view).topMargin

    private fun endOf(view: View) =
        if (horizontal) getDecoratedRight(view) + margins(view).rightMargin else getDecoratedBottom(view) + margins(view).bottomMargin
}
