/*
 * Adjusts the RecyclerView's start and end padding before each real layout pass so that the first
 * item sits centered across the width. onAttachedToWindow records the view and its original
 * padding, and onLayoutChildren needs both, so it relies on attachment having happened first. The
 * centered case applies when there is a single item or, if enabled, when that item is first among
 * several; otherwise the saved padding comes back.
 */
package com.dorderio.core.base.recycler

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

open class FlexibleCenterLinearLayoutManager(
    context: Context,
    orientation: Int,
    private val enableFirstItemCentering: Boolean,
    private val enableSingleItemCentering: Boolean
) : LinearLayoutManager(context, orientation, false) {

    private lateinit var recyclerView: RecyclerView
    private var savedPaddingStart = 0
    private var savedPaddingEnd = 0

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
        savedPaddingStart = view.paddingStart
        savedPaddingEnd = view.paddingEnd
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount != 0 && !state.isPreLayout) {
            try {
                val view = recycler.getViewForPosition(0)
                measureChildWithMargins(view, 0, 0)
                val width = getDecoratedMeasuredWidth(view)
                recycler.recycleView(view)

                // Side padding that centers the first item; a negative value restores the original padding
                val padding = if (enableSingleItemCentering && state.itemCount == 1) {
                    ((this.width - savedPaddingStart - width) / 2)
                        .takeIf { it >= 0 } ?: 0
                } else if (enableFirstItemCentering && state.itemCount > 1) {
                    ((this.width - savedPaddingStart - savedPaddingEnd - width) / 2)
                        .takeIf { it >= 0 } ?: 0
                } else {
                    -1
                }

                // For example, width 1000, saved padding 40 and 40, a 300-wide item and several
                // items give (1000 - 40 - 40 - 300) / 2 = 310 on both sides; a negative result is
                // clamped to 0.
                if (padding >= 0)
                    recyclerView.setPaddingRelative(padding, recyclerView.paddingTop, padding, recyclerView.paddingBottom)
                else
                    recyclerView.setPaddingRelative(savedPaddingStart, recyclerView.paddingTop, savedPaddingEnd, recyclerView.paddingBottom)
            } catch (e: Throwable) {
                // Coroutine cancellation is passed on, while any other failure is only logged, so
                // layout still proceeds with the current padding.
                if (e is CancellationException)
                    throw e
                else
                    logThrowable(6, e)
            }
        }

        super.onLayoutChildren(recycler, state)
    }
}
