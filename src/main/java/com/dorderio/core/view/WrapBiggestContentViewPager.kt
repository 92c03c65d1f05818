/*
 * Gives a ViewPager the height of its tallest child instead of the height it was offered. Each
 * child is measured with no height limit. The largest positive height becomes an exact height for
 * the pager's own measurement.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

class WrapBiggestContentViewPager : ViewPager {

    constructor(context: Context) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var biggestSize = 0
        var correctMeasureSpec = heightMeasureSpec

        // Here is the actual child measurement.
        // For each child of your ViewPager, get its height and expand the heightMeasureSpec
        // if the height is bigger.
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            try {
                // Measuring with an UNSPECIFIED height lets each child report its natural height.
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val sizeToCompare = child.measuredHeight

                // Children of height zero are skipped, and if none is positive, the original
                // height spec is passed on.
                if (sizeToCompare > 0 && sizeToCompare > biggestSize) {
                    biggestSize = sizeToCompare
                    correctMeasureSpec = View.MeasureSpec.makeMeasureSpec(biggestSize, View.MeasureSpec.EXACTLY)
                }
            } catch (e: Throwable) {
                // A child that fails to measure is logged and left out, so the other pages still
                // count.
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        }

        super.onMeasure(widthMeasureSpec, correctMeasureSpec)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
