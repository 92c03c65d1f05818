/*
 * Paints each section header as a solid band in that section's own color and writes its title on
 * top, choosing the title color per section by contrast. SectionsAndDividers computes the header
 * rectangle and the title position and calls drawTitle, so this class only fills and writes.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOnAccent
import com.dorderio.core.base.darkness
import kotlin.math.abs

open class BackgroundSectionsDecoration @JvmOverloads constructor(
        recycler: Recycler<*>,
        defaultTitleColor: Int = colorOnAccent(recycler.activity),
        titleTextSizeSp: Float = 16f,
        titleSideMargin: Float = AUTO_MARGIN,
        dividerSideMargin: Float = 0f,
        dividerSize: Int = 0,
        showOrthogonalDividers: Boolean = false
) : SectionsAndDividers(recycler, defaultTitleColor, titleTextSizeSp, titleSideMargin,
        dividerSideMargin, dividerSize, showOrthogonalDividers) {
    private val backgroundPaint = Paint()
    /**
     * Darkness of the default title color, computed once and compared with each section background
     * in drawTitle.
     */
    private val luminance = darkness(defaultTitleColor)
    private val black = Color.BLACK

    init {
        backgroundPaint.color = accentColor(recycler.activity)
        titlePaint.color = defaultTitleColor
    }

    override fun drawTitle(c: Canvas, position: Int, outerBounds: RectF, title: String?, titleSideMargin: Float, titleTopMargin: Float) {
        // drawTitle is only called from the base onDraw after it has read a non-null recycler.
        val recycler = recycler!!
        val backgroundColor = recycler.getSectionColor(position)
        backgroundPaint.color = backgroundColor
        val textColor = darkness(backgroundColor)

        // Keeps the default title color only when the two darkness values differ by more than 0.2;
        // for example 0.9 against 0.1 keeps it, while 0.5 against 0.4 switches to black.
        titlePaint.color = if (abs(textColor - luminance) > 0.2f) titleColor else black

        c.drawRect(outerBounds, backgroundPaint)

        if (title != null)
            c.drawText(title, titleSideMargin, titleTopMargin, titlePaint)
    }
}
