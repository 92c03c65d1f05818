package com.dorderio.app.widget

/**
 * Which swipes a [SwitchableViewPager] lets through: all, none, or only towards one side
 * (LEFT blocks leftward finger movement, RIGHT rightward).
 */
enum class SwipeDirection {
    BOTH, NONE, LEFT, RIGHT
}
