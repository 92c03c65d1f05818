/*
 * Reserves space for item dividers and draws them along with section headers in a RecyclerView,
 * leaving how a header title is painted to subclasses through drawTitle. getItemOffsets grows each
 * item's rect by the divider size where a divider goes, and onDraw then walks the attached
 * children, drawing the header band above each section start and dividers below or beside items.
 * Both read positions, spans and section starts from the Recycler, held only weakly, and do
 * nothing once it is gone.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.isLayoutRtl
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.textColorPrimary
import com.dorderio.businesscards.R
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Use to draw section headers and item dividers.
 */
abstract class SectionsAndDividers @JvmOverloads constructor(
        recycler: Recycler<*>,
        defaultTitleColor: Int = textColorPrimary(recycler.activity),
        titleTextSizeSp: Float = 16f,
        protected val titleSideMargin: Float = AUTO_MARGIN,
        protected val dividerSideMargin: Float = 0f,
        protected val dividerSize: Int = 0,
        protected val showOrthogonalDividers: Boolean = false
) : RecyclerView.ItemDecoration() {

    protected val titleColor = defaultTitleColor
    /**
     * Held weakly so the decoration does not keep the Recycler alive; each use reads it once and
     * returns early on null.
     */
    protected val recyclerRef = WeakReference(recycler)
    protected val recycler: Recycler<*>?
        get() = recyclerRef.get()
    protected val titlePaint = Paint()
    protected val dividerPaint = Paint()
    /**
     * Reused for every header in onDraw so no rectangle is allocated per frame.
     */
    private val titleBounds = RectF()

    companion object {
        // Side-margin marker meaning center the title; any other negative value means no margin.
        const val AUTO_MARGIN = -1f
    }

    init {
        dividerPaint.color = resolveColor(recycler.activity, R.color.gray1)
        titlePaint.color = defaultTitleColor
        // The title size is given in sp and converted to pixels here, so it follows the user's
        // font scale.
        titlePaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp, displayMetrics)
        titlePaint.isAntiAlias = true
    }

    final override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recycler ?: return

        if (dividerSize > 0) {
            val rtl = isLayoutRtl
            // A layout manager that is not a LinearLayoutManager or subclass of it is treated as
            // vertical.
            val horizontal = (recycler.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
            var spanIndex = 0
            val adapterPosition = parent.getChildAdapterPosition(view)
            val itemIndex = recycler.getItemIndex(adapterPosition)

            if (itemIndex in 0..(recycler.items.size - 1)) {
                val spanCount = recycler.spanCount

                if (recycler.spanSizeLookup != null)
                    spanIndex = recycler.spanSizeLookup!!.getSpanIndex(adapterPosition, spanCount)

                // Index of the first item in the next row, counting single-span items: with 3
                // spans, item 7 at span 1 gives 7 - 1 + 3 = 9.
                val positionBelow = itemIndex - spanIndex + spanCount

                // Space is added only when a next row exists and does not start a section;
                // otherwise the header there separates the rows.
                if (positionBelow < recycler.items.size && !recycler.isSectionStart(positionBelow))
                    if (!horizontal) {
                        outRect.bottom += dividerSize
                    } else {
                        if (rtl)
                            outRect.left += dividerSize
                        else
                            outRect.right += dividerSize
                    }

                // Orthogonal dividers go between the cells of a row, so the last span gets none.
                if (showOrthogonalDividers && recycler.spanSizeLookup != null && spanIndex < spanCount - 1) {
                    if (horizontal) {
                        outRect.bottom += dividerSize
                    } else {
                        if (rtl)
                            outRect.left += dividerSize
                        else
                            outRect.right += dividerSize
                    }
                }
            }
        }
    }

    final override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recycler ?: return

        val rtl = isLayoutRtl
        val horizontal = (recycler.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        val spanCount = recycler.spanCount

        // Only attached children are drawn, so headers and dividers follow what is on screen.
        for (i in 0..(parent.childCount - 1)) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            val itemIndex = recycler.getItemIndex(adapterPosition)

            if (itemIndex in 0..(recycler.items.size - 1)) {
                // Children must carry MarginLayoutParams; the margin is subtracted so positions
                // start at the cell's outer edge.
                val params = child.layoutParams as ViewGroup.MarginLayoutParams
                // In RTL childX is the child's right edge, which is why RTL drawing below
                // subtracts the width.
                val childX = (child.translationX + (if (rtl) child.right - params.rightMargin else child.left - params.leftMargin)).toFloat()
                val childY = (child.translationY + child.top - params.topMargin).toFloat()

                if (recycler.isSectionStart(itemIndex)) {
                    val title = recycler.getSectionTitle(itemIndex)
                    val height = recycler.getSectionHeaderHeight(itemIndex).toFloat()

                    // Title
                    titleBounds.run {
                        // The header band sits directly above the child and spans the whole canvas
                        // width.
                        top = childY - height
                        bottom = top + height
                        left = 0f
                        right = c.width.toFloat()
                    }

                    val titleSideMargin = when {
                        // Centering example: a canvas 1080 wide and a title 200 wide give a margin
                        // of 540 - 100 = 440.
                        titleSideMargin == AUTO_MARGIN && title != null -> titleBounds.width() / 2 - titlePaint.measureText(title, 0, title.length) / 2 // Center align, this does not take `rtl` into account
                        titleSideMargin >= 0f -> titleSideMargin // Exact margin
                        else -> 0f // Align to the horizontal margins
                    }

                    // The last argument is the baseline that centers the title vertically; ascent
                    // is negative, so height 48 at top 0 with ascent -15 and descent 4 gives 24 -
                    // 2 + 7.5 = 29.5.
                    drawTitle(c, itemIndex, titleBounds, title, titleSideMargin, titleBounds.top + titleBounds.height() / 2 - titlePaint.descent() / 2 - titlePaint.ascent() / 2)
                }

                if (dividerSize > 0) {
                    // Dividers
                    var spanIndex = 0

                    if (recycler.spanSizeLookup != null)
                        spanIndex = recycler.spanSizeLookup!!.getSpanIndex(adapterPosition, spanCount)

                    val positionBelow = itemIndex - spanIndex + spanCount
                    val childWidth = child.width
                    val childHeight = child.height

                    // Only the first span draws the row divider, which runs across the canvas
                    // minus the side margins, so each row gets one.
                    if (spanIndex == 0 && positionBelow < recycler.items.size && !recycler.isSectionStart(positionBelow))
                        if (!horizontal) {
                            c.drawRect(dividerSideMargin, childY + childHeight, c.width - dividerSideMargin, childY + childHeight + dividerSize, dividerPaint)
                        } else {
                            if (rtl)
                                c.drawRect(childX - childWidth - dividerSize, dividerSideMargin, childX - childWidth, c.height - dividerSideMargin, dividerPaint)
                            else
                                c.drawRect(childX + childWidth, dividerSideMargin, childX + childWidth + dividerSize, c.height - dividerSideMargin, dividerPaint)
                        }

                    // Orthogonal dividers keep at least the divider size away from the cell edges
                    val dividerSideMargin = max(dividerSideMargin, dividerSize.toFloat())
                    // Drawn on the trailing side of the cell in vertical layouts and below it in
                    // horizontal ones, matching the space getItemOffsets added.
                    if (showOrthogonalDividers && recycler.spanSizeLookup != null && spanIndex < spanCount - 1)
                        if (!horizontal && rtl)
                            c.drawRect(childX - childWidth - dividerSize,
                                    childY + dividerSideMargin,
                                    childX - childWidth,
                                    childY + childHeight - dividerSideMargin, dividerPaint)
                        else if (!horizontal)
                            c.drawRect(childX + childWidth,
                                    childY + dividerSideMargin,
                                    childX + childWidth + dividerSize,
                                    childY + childHeight - dividerSideMargin, dividerPaint)
                        else if (rtl)
                            c.drawRect(childX - childWidth + dividerSideMargin,
                                    childY + childHeight,
                                    childX - dividerSideMargin,
                                    childY + childHeight + dividerSize, dividerPaint)
                        else
                            c.drawRect(childX + dividerSideMargin,
                                    childY + childHeight,
                                    childX + childWidth - dividerSideMargin,
                                    childY + childHeight + dividerSize, dividerPaint)
                }
            }
        }
    }

    /**
     * Called for each visible section start with its item index, the header band, the resolved
     * side margin and the title baseline; the title may be null.
     */
    protected abstract fun drawTitle(c: Canvas, position: Int, outerBounds: RectF, title: String?, titleSideMargin: Float, titleTopMargin: Float)
}
