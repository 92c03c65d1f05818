/*
 * Confines a ViewPager to an inclusive item range. Touch swipes past either end are refused, and
 * setCurrentItem calls outside the range are turned aside. Limits are set by setLimits, by
 * setMinLimit (which clears the maximum) or by resetLimits. They take effect on the next swipe or
 * selection, not on the page already shown.
 */
package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import java.lang.reflect.Method

class LimitedViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var minItem = 0
    private var maxItem = Integer.MAX_VALUE
    private var lastTouchX = 0f
    var lastSelectionFromSwipe = false

    /**
     * Reflective handle to ViewPager's private dispatchOnPageSelected, looked up once per
     * instance. getDeclaredMethod throws NoSuchMethodException if no such method exists.
     */
    private val dispatchOnPageSelectedMethod = findDispatchMethod()

    private fun findDispatchMethod(): Method {
        val m = ViewPager::class.java.getDeclaredMethod("dispatchOnPageSelected", Int::class.java)
        m.isAccessible = true

        return m
    }

    fun resetLimits() {
        minItem = 0
        maxItem = Integer.MAX_VALUE
    }

    fun setMinLimit(minInclusive: Int) {
        minItem = minInclusive
        maxItem = Integer.MAX_VALUE
    }

    fun setLimits(minInclusive: Int, maxInclusive: Int) {
        minItem = minInclusive
        maxItem = maxInclusive
    }

    private fun isSwipeBlocked(ev: MotionEvent): Boolean {
        // Every touch event marks the latest selection as swipe-driven, and nothing in this class
        // clears the flag.
        lastSelectionFromSwipe = true
        if (ev.action == MotionEvent.ACTION_MOVE) {
            // lastTouchX is set only on ACTION_DOWN, so direction is measured from where the
            // gesture began. Dragging right at minItem or left at maxItem is blocked.
            if ((ev.x - lastTouchX > 0f && currentItem == minItem) || (ev.x - lastTouchX < 0f && currentItem == maxItem))
                return true
        } else if (ev.action == MotionEvent.ACTION_DOWN)
            lastTouchX = ev.x

        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) =
            !isSwipeBlocked(ev) && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) =
            !isSwipeBlocked(ev) && super.onTouchEvent(ev)

    override fun setCurrentItem(item: Int) {
        if (item in minItem..maxItem)
            super.setCurrentItem(item)
        else if (currentItem in minItem..maxItem) {
            super.setCurrentItem(currentItem)
            dispatchOnPageSelectedMethod.invoke(this, currentItem)
        } else
            super.setCurrentItem(if (item >= minItem) maxItem else minItem)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (item in minItem..maxItem)
            super.setCurrentItem(item, smoothScroll)
        else if (currentItem in minItem..maxItem){
            super.setCurrentItem(currentItem, smoothScroll)
            dispatchOnPageSelectedMethod.invoke(this, currentItem)
        } else
            super.setCurrentItem(if (item >= minItem) maxItem else minItem, smoothScroll)
    }
}
