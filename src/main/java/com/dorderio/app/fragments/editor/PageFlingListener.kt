/*
 * Turns horizontal flings into next or previous page selection, wrapping around the page list and
 * stepping over printable positions, then clears the pressed state of the selected item's view.
 */
package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent

class PageFlingListener(
    private val reversed: Boolean,
    private val order: PageOrder
) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // reversed swaps which sign of velocityX means forward.
        if (if (reversed) velocityX > 0 else velocityX < 0) {
            var i = order.currentPosition + 1
            // A printable position is stepped over once before the wrap check and once after.
            if (order.project.isPositionPrintable(i)) ++i
            if (i >= order.project.pages.size) i = 0
            if (order.project.isPositionPrintable(i)) ++i
            order.onPageSelect(i, true)
        } else if (if (reversed) velocityX < 0 else velocityX > 0) {
            var i = order.currentPosition - 1
            if (order.project.isPositionPrintable(i)) --i
            if (i < 0) i = order.project.pages.lastIndex
            if (order.project.isPositionPrintable(i)) --i
            order.onPageSelect(i, true)
        }

        if (velocityX != 0f)
            order.recyclerView.findViewHolderForAdapterPosition(order.toAdapterPosition(order.currentPosition))?.itemView?.isPressed = false

        // Consumes the fling only when there is horizontal velocity.
        return velocityX != 0f
    }
}
