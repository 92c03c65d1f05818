/*
 * Tints visible full-span item rows with a translucent color after the children are drawn, so the
 * tint lies over their content. Each child whose holder holds an item gets a rectangle matching
 * its bounds, with rounded corners taken from a CardView's radius.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.accentColor
import java.lang.ref.WeakReference

class SelectionHighlight @JvmOverloads constructor(
        recycler: Recycler<*>,
        /**
         * 0..255
         */
        @IntRange(from = 0L, to = 255L) alpha: Int = 32,
        @ColorInt color: Int = accentColor(recycler.hostActivity)
) : RecyclerView.ItemDecoration() {
    protected val recyclerRef = WeakReference(recycler)
    protected val recycler: Recycler<*>?
        get() = recyclerRef.get()
    private val highlightPaint = Paint()
    private val highlightBounds = RectF()

    init {
        highlightPaint.color = color
        // Alpha is set after the color because setting a color also replaces the paint's alpha.
        highlightPaint.alpha = alpha
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recycler ?: return

        for (i in 0..(parent.childCount - 1)) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val itemIndex = recycler.getItemPosition(position)

            if (itemIndex in 0..(recycler.items.size - 1)) {
                // Every child in this range must have a RecyclerViewHolder.
                val holder = parent.getChildViewHolder(child) as RecyclerViewHolder<*>

                if (holder.holdsItem && recycler.isFullSpan(itemIndex)) {
                    highlightBounds.set(0f, 0f, 0f, 0f)
                    highlightBounds.left = child.left + highlightBounds.left
                    highlightBounds.right = (child.width + child.left) - highlightBounds.right
                    // translationY is included so the tint follows items while they animate
                    // vertically.
                    highlightBounds.top = child.translationY + child.top + highlightBounds.top
                    highlightBounds.bottom = child.translationY + child.top + child.height - highlightBounds.bottom

                    // Children that are not CardViews get radius 0 and a plain rectangle.
                    val radius = (child as? CardView)?.radius ?: run {
                        recycler.getChildElevation(child)
                        0f
                    }

                    if (radius > 0f)
                        c.drawRoundRect(highlightBounds, radius, radius, highlightPaint)
                    else
                        c.drawRect(highlightBounds, highlightPaint)
                }
            }
        }
    }
}
