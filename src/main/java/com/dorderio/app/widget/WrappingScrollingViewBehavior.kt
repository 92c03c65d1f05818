/*
 * Redirects rectangle-on-screen requests from the scrolling child to the first AppBarLayout among
 * the coordinator's descendants, when that bar's behavior is a NestedScrollViewBehavior. Otherwise
 * the standard scrolling-view handling applies. The found bar is cached weakly, which skips later
 * recursive searches without keeping the view alive.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.core.util.childrenRecursive
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference

class WrappingScrollingViewBehavior : AppBarLayout.ScrollingViewBehavior {
    constructor() : super()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var appBarLayoutRef: WeakReference<AppBarLayout>? = null

    override fun onRequestChildRectangleOnScreen(
        parent: CoordinatorLayout,
        child: View,
        rectangle: Rect,
        immediate: Boolean
    ): Boolean {
        // The search runs again when the cache is empty or has been cleared. A null result is not
        // cached, so a missing bar is looked for on each call.
        val abl = appBarLayoutRef?.get() ?: parent.childrenRecursive.filterIsInstance<AppBarLayout>().firstOrNull().also {
            if (it != null)
                appBarLayoutRef = WeakReference(it)
        }

        val p = (abl?.layoutParams as? CoordinatorLayout.LayoutParams)
        val b = p?.behavior as? NestedScrollViewBehavior
        return if (b != null && abl != null) {
            // The app bar, not the original child, is passed as the child view to its own
            // behavior.
            b.onRequestChildRectangleOnScreen(parent, abl, rectangle, immediate)
        } else {
            super.onRequestChildRectangleOnScreen(parent, child, rectangle, immediate)
        }
    }
}
