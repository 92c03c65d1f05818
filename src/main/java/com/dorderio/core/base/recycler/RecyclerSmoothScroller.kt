/*
 * Smooth-scrolls a recycler's list so that, on vertical lists, the target view fits between the
 * top padding and a bottom edge raised by the host activity's bottom inset or navigation bar
 * offset.
 */
package com.dorderio.core.base.recycler

import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

open class RecyclerSmoothScroller(recycler: Recycler<*>) : LinearSmoothScroller(recycler.hostActivity) {
    /**
     * A weak reference keeps a pending scroll from holding the recycler alive, and once it is
     * cleared the inset is treated as 0.
     */
    @JvmField
    val recyclerRef = WeakReference(recycler)

    val recycler
        get() = recyclerRef.get()

    override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
        val offset = layoutManager?.let { lm ->
            if (lm.canScrollVertically()) {
                val params = view.layoutParams as RecyclerView.LayoutParams

                // The margins widen the view's bounds. For example, with height 1000, bottom
                // padding 20 and inset 80, the view must end by y = 900. Horizontal lists, or a
                // missing layout manager, return 0.
                calculateDtToFit(
                    lm.getDecoratedTop(view) - params.topMargin,
                    lm.getDecoratedBottom(view) + params.bottomMargin,
                    lm.paddingTop,
                    lm.height - lm.paddingBottom - ((recycler?.toolbarActivity?.bottomInsetOrNavBarOffset ?: 0)),
                    snapPreference
                )
            } else {
                0
            }
        } ?: 0

        return offset
    }
}
