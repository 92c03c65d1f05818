/*
 * Adds top space above items that start a section so their headers have room, and pads grid rows
 * that a section break cuts short. It reads section starts, header heights, spans and row width
 * from the Recycler, which it holds weakly, and does nothing once that Recycler is gone.
 */
package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.isLayoutRtl
import java.lang.ref.WeakReference

open class SectionSpacingDecoration internal constructor(recycler: Recycler<*>) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference(recycler)
    val recycler: Recycler<*>?
        get() = recyclerRef.get()

    /**
     * Read once at construction, so later changes to the recycler's spacing are not seen.
     */
    private val spacing = recycler.spacing

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recycler ?: return
        val adapterPosition = parent.getChildAdapterPosition(view)
        val itemIndex = recycler.getItemIndex(adapterPosition)

        if (itemIndex in 0..(recycler.items.size - 1)) {
            var altTop = if (recycler.isSectionStart(itemIndex)) recycler.getSectionHeaderHeight(itemIndex) else 0
            val spanCount = recycler.spanCount

            if (spanCount > 1 && recycler.spanSizeLookup != null) {
                val spanIndex = recycler.spanSizeLookup!!.getSpanIndex(adapterPosition, spanCount)
                var previousPosition = itemIndex - 1

                // In a grid, walks back through earlier items in other spans of the same row; if
                // any of them starts a section, this item also gets a header-height top offset so
                // the row stays level.
                while (altTop == 0 && previousPosition > -1) {
                    if (recycler.spanSizeLookup!!.getSpanIndex(recycler.toAdapterPosition(previousPosition), spanCount) != spanIndex) {
                        if (recycler.isSectionStart(previousPosition))
                            altTop = recycler.getSectionHeaderHeight(itemIndex)

                        previousPosition--
                    } else {
                        break
                    }
                }

                if (spanIndex < spanCount - 1 && itemIndex < recycler.items.size - 1 && recycler.isSectionStart(itemIndex + 1)) {
                    val rowWidth = recycler.recyclerView.width - recycler.recyclerView.paddingLeft - recycler.recyclerView.paddingRight
                    // Fills the rest of the row so the next section starts on a new row; for
                    // example width 900 with 3 spans at span index 0 gives 900 - 300 = 600.
                    val offset = rowWidth - (spanIndex + 1) * rowWidth / spanCount

                    if (isLayoutRtl)
                        outRect.left += offset
                    else
                        outRect.right += offset
                }
            }

            // First-row items without a header gap get the plain spacing; the others get the
            // header height or nothing.
            outRect.top += if (altTop == 0 && itemIndex < recycler.spanCount)
                spacing
            else
                altTop
        }
    }
}
