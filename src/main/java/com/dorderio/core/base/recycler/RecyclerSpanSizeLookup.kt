package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.GridLayoutManager
import java.lang.ref.WeakReference

/**
 * Holds the recycler weakly so the lookup never keeps it alive; once it is gone every position
 * gets a span of 1.
 */
open class RecyclerSpanSizeLookup(recycler: Recycler<*>) : GridLayoutManager.SpanSizeLookup() {
    private val recyclerRef = WeakReference(recycler)

    /** The list whose spans are looked up; null once it is gone. */
    val recycler: Recycler<*>?
        get() = recyclerRef.get()

    override fun getSpanSize(position: Int): Int {
        val recycler = recycler ?: return 1
        val index = recycler.getItemPosition(position)
        return if (recycler.items.getOrNull(index) != null && !recycler.isFullSpan(index))
            // The last item before a footer is stretched to fill the rest of its row, so the
            // footer starts on a fresh row.
            if (recycler.spanCount > 1 && index < recycler.items.size - 1 && recycler.isFullSpan(index + 1)) {
                var column = 0
                var insetOffset = 0
                // Replays the layout from the start: each earlier item followed by a footer also
                // filled its row and each footer took a whole row, shifting later columns by insetOffset.
                for (i in 0..index) {
                    column = (i + insetOffset) % recycler.spanCount

                    if (recycler.isFullSpan(i))
                        insetOffset += recycler.spanCount - 1 - column
                    else if (column < recycler.spanCount - 1 && i < index && recycler.isFullSpan(i + 1))
                        // Example: spanCount 3, item at column 1 before a footer adds 1, so the
                        // next item lands at column 0.
                        insetOffset += recycler.spanCount - 1 - column
                }
                // Width left in the row from this column, e.g. column 1 of 3 gives span 2.
                recycler.spanCount - column
            } else {
                1
            }
        else
            recycler.spanCount
    }
}
