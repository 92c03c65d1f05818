/*
 * Runs a paged tour on top of PagerActivity. onViewCreated2 wires the previous, next and skip
 * buttons to paging and finishing, and installs inset handlers on the footer and buttons before
 * calling super. Each page change resizes the indicator row and updates the buttons' visibility
 * and text. Subclasses add pages through addPages and tune behaviour by overriding the open flags,
 * counts and resource ids.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.dorderio.businesscards.R
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.systemWindowInsetEnd
import com.dorderio.core.base.systemWindowInsetStart
import com.dorderio.core.util.inflateInto

abstract class TourActivity : PagerActivity() {
    companion object {
        /** The more apps screen, named here so this base class does not depend on it. */
        const val MORE_APPS_ACTIVITY_CLASS = "com.dorderio.app.activity.MoreAppsActivity"
    }

    override val layoutResId: Int
        get() = R.layout.activity_tour

    /**
     * The views resolve on first access without locking, so they must be read on the main thread.
     * Each is null when the current layout lacks its id.
     */
    val tourFooter: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llTourFooter) }

    /**
     * This is null when the view with that id is not a ViewGroup, so the indicator code is
     * skipped.
     */
    val indicator: ViewGroup? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llIndicator) as? ViewGroup }

    val skipButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bSkip) }

    val previousButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bPrevious) }

    val nextButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bNext) }

    @CallSuper
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        previousButton?.setOnClickListener { previous() }
        nextButton?.setOnClickListener { next() }
        skipButton?.setOnClickListener { finishTour() }
        tourFooter?.run {
            // The layout padding is captured once, so each inset pass adds to these values instead
            // of to padding that earlier passes already grew.
            val bOriginalBottom = paddingBottom
            val bOriginalLeft = paddingLeft
            val bOriginalRight = paddingRight

            setOnApplyWindowInsets { insets ->
                val params = if (usesMarginInsets()) layoutParams as? ViewGroup.MarginLayoutParams else null

                if (params != null) {
                    // Margins are replaced, not added to. With a bottom inset of 48, bottomMargin
                    // becomes 48 whatever the layout set.
                    params.bottomMargin = insets.systemWindowInsetBottom
                    params.leftMargin = insets.systemWindowInsetLeft
                    params.rightMargin = insets.systemWindowInsetRight

                    // Changing params fields alone does not trigger a new layout pass.
                    requestLayout()
                } else {
                    setPadding(
                        bOriginalLeft + insets.systemWindowInsetLeft,
                        paddingTop,
                        bOriginalRight + insets.systemWindowInsetRight,
                        bOriginalBottom + insets.systemWindowInsetBottom
                    )
                }
            }
        }

        // The per-button inset margins apply only when a subclass overrides hasInsetMargins() to
        // return true.
        if (hasInsetMargins()) {
            // Margins from the layout, before insets are applied
            val previousButtonStargMargin = (previousButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val previousButtonEndMargin = (previousButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            previousButton?.setOnApplyWindowInsets { insets ->
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    val ltr = insets.systemWindowInsetStart > 0

                    // When ltr is false, both margins fall back to the values captured from the
                    // layout.
                    params.leftMargin = previousButtonStargMargin + if (ltr) insets.systemWindowInsetLeft else 0
                    params.rightMargin = previousButtonEndMargin + if (ltr) insets.systemWindowInsetRight else 0

                    requestLayout()
                }
            }

            // Margins from the layout, before insets are applied
            val nextButtonStargMargin = (nextButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val nextButtonEndMargin = (nextButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            nextButton?.setOnApplyWindowInsets { insets ->
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    val ltr = insets.systemWindowInsetEnd > 0

                    params.leftMargin = nextButtonStargMargin + if (ltr) insets.systemWindowInsetLeft else 0
                    params.rightMargin = nextButtonEndMargin + if (ltr) insets.systemWindowInsetRight else 0

                    requestLayout()
                }
            }

            // Margins from the layout, before insets are applied
            val skipButtonTopMargin = (skipButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            val skipButtonStartMargin = (skipButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val skipButtonEndMargin = (skipButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            skipButton?.setOnApplyWindowInsets { insets ->
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.topMargin = skipButtonTopMargin + insets.systemWindowInsetTop
                    params.leftMargin = skipButtonStartMargin + insets.systemWindowInsetLeft
                    params.rightMargin = skipButtonEndMargin + insets.systemWindowInsetRight

                    requestLayout()
                }
            }
        }
        super.onViewCreated2(savedInstanceState)
    }

    open fun usesMarginInsets() = true

    open fun hasInsetMargins() = false

    override fun previous(): Boolean {
        // This calls the superclass back handling directly. Calling this class's onBackPressed
        // could route back into previous() again.
        if (!super.previous() || shouldExitOnBoundary())
            super.onBackPressed()

        // The result is true even when the activity exits, so callers cannot tell a page move from
        // an exit.
        return true
    }

    override fun next(): Boolean {
        // When paging forward fails, the tour either wraps to page 0 or finishes, depending on
        // shouldExitOnBoundary().
        if (!super.next())
            if (shouldExitOnBoundary()) {
                select(0)
            } else {
                finishTour()
            }

        return true
    }

    @CallSuper
    override fun onBackPressed() {
        // A subclass that consumes back gets priority. Next comes page-back, and only then the
        // default behaviour.
        if (isBackHandled())
            return

        if (isPreviousEnabled())
            previous()
        else
            super.onBackPressed()
    }

    open fun shouldExitOnBoundary(): Boolean = false

    open fun isBackHandled() = false

    /**
     * The class is compared by its name string, so only that exact class disables page-back.
     */
    open fun isPreviousEnabled() = javaClass.name != MORE_APPS_ACTIVITY_CLASS

    open fun isLastPageExcluded() = false

    open val leadingPageCount: Int
        get() = 0

    open val trailingPageCount: Int
        get() = 0

    /** Adds the tour's pages. */
    open fun addPages() = Unit

    /**
     * PagerActivity's page creation is routed to the subclass hook.
     */
    override fun createPages() = addPages()

    open fun isSkipButtonHidden() = false

    @CallSuper
    open fun onBeforeFinish() {
    }

    private fun finishTour() {
        // The hook runs before finish() so subclasses can record state while the activity is still
        // alive.
        onBeforeFinish()
        finish()
    }

    @get:LayoutRes open val indicatorLayoutResId: Int
        get() = R.layout.item_indicator_tour

    @get:StringRes open val nextText: Int
        get() = R.string.next

    @get:StringRes open val doneText: Int
        get() = R.string.done

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // Example: 5 pages with the last one excluded gives count 4 and lastIndex 3.
        val count = this.count.let {
            if (isLastPageExcluded())
                it - 1
            else
                it
        }
        val lastIndex = count - 1
        val leadingPageCount = leadingPageCount

        indicator?.run {
            // With leadingPageCount 1 and trailingPageCount 0, count 4 yields 3 indicator dots.
            val visiblePagerIndicatorCount = count - leadingPageCount - trailingPageCount

            // Extra dots are removed from the front. Missing ones are inflated and attached at the
            // end.
            while (childCount > visiblePagerIndicatorCount)
                removeViewAt(0)
            while (childCount < visiblePagerIndicatorCount)
                inflateInto(this@run, indicatorLayoutResId, true)
        }

        if (position <= lastIndex) {
            val isLast = position == lastIndex

            // INVISIBLE keeps the button's space, so the footer layout does not shift.
            previousButton?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            nextButton.let {
                // A TextView next button switches its label on the last page. Any other view is
                // hidden there, unless the last page is excluded.
                if (it is TextView) {
                    it.setText(if (isLast) doneText else nextText)
                } else if (!isLastPageExcluded()) {
                    it?.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
                }
            }
            if (!isSkipButtonHidden())
                skipButton?.visibility = if (isLast) View.INVISIBLE else View.VISIBLE

            indicator?.run {
                (0 until childCount).forEach {
                    // Dots are offset by the leading pages. Position 2 with one leading page
                    // selects child 1.
                    getChildAt(it).isSelected = it == position - leadingPageCount
                }
            }
        } else if (lastIndex > -1) // isLastPageExcluded
            finishTour()
    }
}
