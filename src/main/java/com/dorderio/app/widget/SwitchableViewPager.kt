/*
 * ViewPager whose swiping can be limited to one direction, switched off entirely, or vetoed by a
 * delegate. Both touch entry points first pass each event through allowSwipe. allowSwipe measures
 * the horizontal distance from the last down event and records whether the latest move went left.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class SwitchableViewPager : ViewPager {

  private var startX = 0f
  private var allowedSwipeDirection: SwipeDirection? = null
  private var swipingDelegate: SwipingDelegate? = null
  var isSwipedLeft = false
    private set

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  private fun allowSwipe(event: MotionEvent): Boolean {
    if (allowedSwipeDirection == SwipeDirection.NONE)
      return false

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.x
        return true
      }
      MotionEvent.ACTION_MOVE -> try {
        val diffX = event.x - startX
        isSwipedLeft = diffX < 0

        // A positive diffX means the finger moved right: with the down event at x=100 and a move
        // at 140, diffX is 40, and RIGHT blocks it.
        if (diffX > 0 && allowedSwipeDirection == SwipeDirection.RIGHT)
          return false

        if (diffX < 0 && allowedSwipeDirection == SwipeDirection.LEFT)
          return false
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    // Without a delegate, swiping is allowed; otherwise the delegate decides.
    return swipingDelegate?.canSwipe() ?: true
  }

  /**
   * When allowSwipe refuses, the event is reported as unhandled and the parent class never sees
   * it.
   */
  override fun onInterceptTouchEvent(event: MotionEvent) = allowSwipe(event) && super.onInterceptTouchEvent(event)

  override fun onTouchEvent(event: MotionEvent) = allowSwipe(event) && super.onTouchEvent(event)

  fun setAllowedSwipeDirection(direction: SwipeDirection) {
    allowedSwipeDirection = direction
  }

  fun setSwipingDelegate(swipingDelegate: SwipingDelegate) {
    this.swipingDelegate = swipingDelegate
  }
}
