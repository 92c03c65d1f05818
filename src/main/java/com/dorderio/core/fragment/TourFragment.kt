/*
 * Base for numbered tour pages whose layout is looked up by name at runtime from the page's name
 * and one-based page number, with a separate fallback layout name. Once the view exists, it
 * records the root view's original padding and installs an insets listener that calls
 * applyWindowInsets. That method offsets the top only when shouldOffsetTop allows, and either sets
 * margins or pads the view for the side and bottom insets. Subclasses tune this through the open
 * flags and must supply name.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.getIdentifier
import com.dorderio.core.base.setInsetsListener
import com.dorderio.core.util.error
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.businesscards.R

abstract class TourFragment : ScreenFragment() {

    companion object {
        /** The upgrade tour, named here so this base class does not depend on it. */
        const val UPGRADE_TOUR_CLASS = "com.dorderio.app.activity.main.UpgradeTour"

        /**
         * Runs on each inset dispatch; padding is always the initial values captured in
         * onViewCreated2 plus the current insets, so repeated calls do not stack. Sides and bottom
         * go to margins only when usesMarginInsets holds and the view has MarginLayoutParams;
         * otherwise they go to padding, keeping the view's current top padding so a top offset
         * applied here survives.
         */
        fun applyWindowInsets(
            fragment: TourFragment,
            initialRootPaddingTop: Int,
            initialRootPaddingLeft: Int,
            initialRootPaddingRight: Int,
            initialRootPaddingBottom: Int,
            view: View,
            insets: WindowInsetsCompat
        ) {
            // The top inset becomes a top margin when the layout params allow margins; otherwise
            // it is added to the root view's original top padding.
            if (fragment.shouldOffsetTop()) {
                val lp = view.layoutParams
                if (lp is ViewGroup.MarginLayoutParams)
                    lp.topMargin = insets.systemWindowInsetTop
                else
                    fragment.rootView.setPaddingTop(initialRootPaddingTop + insets.systemWindowInsetTop)
            }

            (if (fragment.usesMarginInsets()) view.layoutParams else null)?.let { it as? ViewGroup.MarginLayoutParams }.let { mlp ->
                if (mlp != null) {
                    // When the bottom inset is not applied the bottom margin is left as it was,
                    // while left and right still follow the insets.
                    if (fragment.shouldApplyBottomInset())
                        mlp.bottomMargin = insets.systemWindowInsetBottom
                    mlp.leftMargin = insets.systemWindowInsetLeft
                    mlp.rightMargin = insets.systemWindowInsetRight
                    // Margins changed on existing layout params take effect only after a new
                    // layout pass.
                    view.requestLayout()
                } else {
                    view.setPadding(
                        initialRootPaddingLeft + insets.systemWindowInsetLeft,
                        view.paddingTop,
                        initialRootPaddingRight + insets.systemWindowInsetRight,
                        initialRootPaddingBottom + if (fragment.shouldApplyBottomInset()) insets.systemWindowInsetBottom else 0
                    )
                }
            }
        }
    }

    /**
     * With fallback set, a missing layout reports no error, and a 0 id falls through to the
     * generic fragment_fallback layout.
     */
    override val fallbackLayoutRes get() = getTourLayoutRes(true).takeUnless { it == 0 } ?: R.layout.fragment_fallback

    /**
     * Ensures that the root view is correctly padded on all edges if needed
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Captured once so each inset callback adds insets to these originals instead of to
        // padding that an earlier callback already increased.
        val initialRootPaddingTop = rootView.paddingTop
        val initialRootPaddingBottom = rootView.paddingBottom
        val initialRootPaddingLeft = rootView.paddingLeft
        val initialRootPaddingRight = rootView.paddingRight

        rootView.setInsetsListener { v, insets ->
            applyWindowInsets(this@TourFragment, initialRootPaddingTop, initialRootPaddingLeft, initialRootPaddingRight, initialRootPaddingBottom, v, insets)
        }
    }

    /**
     * Resolved by name on every read; a missing layout is reported through error with the layout
     * name, and the 0 id is still returned.
     */
    override val layoutRes: Int get() = getTourLayoutRes(false)

    private fun getTourLayoutRes(fallback: Boolean) =
            getTourLayoutName(fallback).let { layoutName ->
                layoutName.getIdentifier("layout").also {
                    if (!fallback && it == 0)
                        error(Exception("Invalid tour page layout: $layoutName"))
                }
            }

    /**
     * Exact class-name match, so only the upgrade tour itself, not a subclass of it, pads instead
     * of using margins.
     */
    open fun usesMarginInsets() = javaClass.name != UPGRADE_TOUR_CLASS

    open fun shouldOffsetTop() = false
    open fun shouldApplyBottomInset() = true
    open val isLayoutDeferred: Boolean get() = false

    abstract override val name: String

    /**
     * Joins fragment_tour_ or fragment_tour_fallback_, the name after toLowerCaseLocaleIndependent
     * with spaces turned into underscores, an underscore and the page number; for example a name
     * 'intro page' on page 0 gives fragment_tour_intro_page_1.
     */
    private fun getTourLayoutName(fallback: Boolean) =
            (if (fallback)
                "fragment_tour_fallback_"
            else
                "fragment_tour_") +
                        toLowerCaseLocaleIndependent(name).replace(' ', '_') +
                        "_" + getPageNumber()

    /**
     * One-based, so page 0 maps to suffix 1; overriding this changes which layout names are looked
     * up.
     */
    open fun getPageNumber() = (page + 1).toString()

    /**
     * Defaults to the fragment's own view, which requireView gives only while that view exists and
     * otherwise throws.
     */
    open val rootView: View
        get() = requireView()
}
