// Stand-in for AHBottomNavigation's scroll behaviour (com.aurelhubert:ahbottomnavigation, not served here): hides the bar when content scrolls up and shows it when content scrolls down.
package com.aurelhubert.ahbottomnavigation

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

open class AHBottomNavigationBehavior<V : View> : CoordinatorLayout.Behavior<V>() {

    /** Moves [view] down by [offset] pixels (0 brings it back). */
    fun hideView(view: V, offset: Int, withAnimation: Boolean) {
        if (view is AHBottomNavigation) {
            if (offset > 0) view.hideBottomNavigation(withAnimation) else view.restoreBottomNavigation(withAnimation)
            return
        }
        view.animate().cancel()
        if (withAnimation)
            view.animate().translationY(offset.toFloat()).setDuration(ANIMATION_DURATION).start()
        else
            view.translationY = offset.toFloat()
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int,
    ): Boolean = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        when {
            dy > 0 -> hideView(child, child.height, true)
            dy < 0 -> hideView(child, 0, true)
        }
    }

    internal companion object {
        const val ANIMATION_DURATION = 300L
    }
}
