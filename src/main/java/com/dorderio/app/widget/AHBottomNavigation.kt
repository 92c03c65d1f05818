/*
 * Extends the library bottom navigation so it can sit under a translucent system navigation bar
 * and grow by that bar's height. A caller passes the inset to setBottomInset, which turns
 * translucency on or off and, when that state flips, rebuilds through refresh. Both refresh and
 * onSizeChanged then reapply the stored inset to the view and call BottomTab.refresh. Floating
 * action buttons go through attachFabBehavior, since the base class hook for them throws.
 */
package com.dorderio.app.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.app.BottomTab
import com.dorderio.app.utilities.shouldIgnoreBottomInset
import com.dorderio.businesscards.R
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.util.logThrowable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.CancellationException

/**
 * Wrapper needed to:
 * - Handle special bottom insets.
 */
class AHBottomNavigation : com.aurelhubert.ahbottomnavigation.AHBottomNavigation {

    /**
     * Bottom system inset in pixels, read by applyBottomInset; zero or less means nothing is
     * adjusted.
     */
    @JvmField
    var bottomInset = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun manageFloatingActionButtonBehavior(button: FloatingActionButton?) = unsupportedFab(button)

    /**
     * Items must be rebuilt before the inset is reapplied, so the inset is not lost when the views
     * are recreated.
     */
    override fun refresh() {
        createItems()

        applyBottomInset()

        BottomTab.refresh(this)
    }

    /**
     * On newer releases, an inset of 48 gives a bottom margin of -48. On older ones, the first
     * child becomes the bottom_navigation_height dimension plus 48 pixels tall.
     */
    fun applyBottomInset() {
        if (shouldIgnoreBottomInset())
            return

        with (bottomInset) {
            if (this > 0)
                try {
                    // The base class keeps its inset in a private field, so it is written via reflection
                    val fieldW = com.aurelhubert.ahbottomnavigation.AHBottomNavigation::class.java.getDeclaredField("navigationBarHeight")
                    fieldW.isAccessible = true
                    fieldW.setInt(this@AHBottomNavigation, this)

                    // Only API levels above Q take the negative-margin path; Q and below resize
                    // the first child instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = -this
                        requestLayout()
                    } else {
                        getChildAt(0).apply {
                            layoutParams.height = dimenToPixels(R.dimen.bottom_navigation_height) + this@with
                            requestLayout()
                        }
                    }
                } catch (e: Throwable) {
                    // Coroutine cancellation is passed through, while any other failure, including
                    // a missing field, is only logged.
                    if (e is CancellationException)
                        throw e
                    logThrowable(6, e)
                }
        }
    }

    /**
     * Always throws, so a FAB can't be managed through the base class hook.
     */
    fun unsupportedFab(fab: FloatingActionButton?): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * Does nothing unless the FAB's parent is a CoordinatorLayout, and then assumes
     * CoordinatorLayout layout params.
     */
    fun attachFabBehavior(fab: View, navigationBarHeight: Int) {
        (fab.parent as? CoordinatorLayout)?.let {
            val params = fab.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior

            // A margin of 16 with a bar height of 56 becomes 72. A margin already at 56 or more is
            // left alone.
            dimenToPixels(R.dimen.bottom_navigation_height).let { nbh ->
                if (params.bottomMargin < nbh)
                    params.bottomMargin += nbh
            }

            // An existing behavior of this type is reused and only given the new height.
            if (behavior is AHBottomNavigationFabBehavior)
                behavior.navigationBarHeight = navigationBarHeight
            else
                params.behavior = AHBottomNavigationFabBehavior(navigationBarHeight)
        }
    }

    fun setBottomInset(bottom: Int) {
        bottomInset = bottom

        // Translucency is wanted only for a positive inset that isn't ignored.
        val newP = bottom > 0 && !shouldIgnoreBottomInset()

        // Refresh runs only when translucency actually changes; any other call just stores the
        // inset.
        if (newP != isTranslucentNavigationEnabled()) {
            setTranslucentNavigationEnabled(newP)
            refresh()
            setBehaviorTranslationEnabled(isBehaviorTranslationEnabled())
        }
    }

    /**
     * Reapplies the inset on every size change and then updates the tab state.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        applyBottomInset()

        BottomTab.refresh(this)
    }

}
