package com.dorderio.app.widget.wormindicator

/**
 * Turns the scroll offsets of a [PageProvider] into calls about the indicator's dots: the dot of
 * the page being left and the dot of the page coming in.
 */
abstract class PageListener {

    /** The dot of the page last reported as selected, or -1 before the first offset. */
    private var lastSelected = -1

    /** The dot last reported as next, or -1 before the first offset. */
    private var lastNext = -1

    abstract fun getDotCount(): Int

    /**
     * [positionOffset] runs from 0, with [selectedPosition] fully shown, to 1, with
     * [nextPosition] fully shown. [nextPosition] may lie past the last dot.
     */
    abstract fun onPageScrolled(selectedPosition: Int, nextPosition: Int, positionOffset: Float)

    /**
     * Called for a dot that is neither the selected nor the next one any more, e.g. after a jump
     * over several pages, so it returns to its resting state.
     */
    abstract fun onPageSelected(position: Int)

    /**
     * Reports that [position] is shown, moved by [positionOffset] towards the following page.
     * Positions without a dot are ignored.
     */
    fun onPageOffset(position: Int, positionOffset: Float) {
        val dotCount = getDotCount()
        if (position < 0 || position >= dotCount)
            return

        val next = position + 1

        // Dots that the previous offset touched and this one does not are reset first.
        for (stale in intArrayOf(lastSelected, lastNext)) {
            if (stale in 0 until dotCount && stale != position && stale != next)
                onPageSelected(stale)
        }

        lastSelected = position
        lastNext = next

        onPageScrolled(position, next, positionOffset.coerceIn(0f, 1f))
    }
}
