package com.dorderio.app.widget

/** Decides for a [SwitchableViewPager] whether the user may swipe to another page now. */
interface SwipingDelegate {
    fun canSwipe(): Boolean
}
