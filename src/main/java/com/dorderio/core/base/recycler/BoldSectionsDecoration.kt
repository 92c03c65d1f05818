/*
 * Draws section titles in bold with no header background, inside the header area that
 * SectionsAndDividers positions.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import com.dorderio.core.base.textColorPrimary

open class BoldSectionsDecoration @JvmOverloads constructor(
        recycler: Recycler<*>,
        defaultTitleColor: Int = textColorPrimary(recycler.activity),
        titleTextSizeSp: Float = 16f,
        titleSideMargin: Float = AUTO_MARGIN,
        dividerSideMargin: Float = 0f,
        dividerSize: Int = 0,
        showOrthogonalDividers: Boolean = false
) : SectionsAndDividers(recycler, defaultTitleColor, titleTextSizeSp, titleSideMargin,
        dividerSideMargin, dividerSize, showOrthogonalDividers) {
    init {
        // Bold is set once on the shared title paint, so every title drawn through it uses it.
        titlePaint.typeface = Typeface.DEFAULT_BOLD
    }

    override fun drawTitle(c: Canvas, position: Int, outerBounds: RectF, title: String?, titleSideMargin: Float, titleTopMargin: Float) {
        // A null title draws nothing for that header.
        if (title != null)
            c.drawText(title, titleSideMargin, titleTopMargin, titlePaint)
    }
}
