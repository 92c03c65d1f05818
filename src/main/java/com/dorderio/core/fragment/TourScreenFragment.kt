/*
 * Runs a paged tour whose buttons move between pages and whose row of indicator views mirrors the
 * current page. Listeners are attached before the base class sets up its view. Each page selection
 * resizes the indicator row to count and marks only the current entry as selected, and previous
 * and next wrap around at the ends.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.view.forEachIndexed
import com.dorderio.core.util.lazyFragment
import com.dorderio.businesscards.R

/**
 * A [PagerScreenFragment] with "previous", "next" and "skip" buttons and a row of dots (as many as there are pages)
 * that shows paging progress.
 */
abstract class TourScreenFragment : PagerScreenFragment() {

    override val layoutRes: Int get() = R.layout.fragment_tour

    protected open val indicatorLayoutRes: Int get() = R.layout.item_indicator_tour

    protected val skipButton: View? by lazyFragment(R.id.bSkip)

    protected val previousButton: View? by lazyFragment(R.id.bPrevious)

    protected val nextButton: View? by lazyFragment(R.id.bNext)

    private val indicatorGroup: ViewGroup? by lazyFragment(R.id.llIndicator)

    protected open fun onTourShown() {
    }

    @CallSuper
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        previousButton?.setOnClickListener { previous() }
        nextButton?.setOnClickListener { next() }
        // Skip clicks are consumed without further action
        skipButton?.setOnClickListener { }

        super.onViewCreated2(savedInstanceState)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // With count 3 and five indicators, the last two are removed; selecting position 1 then
        // marks only the second.
        indicatorGroup?.let {
            while (it.childCount > count)
                it.removeViewAt(it.childCount - 1)

            while (it.childCount < count)
                // Inflating with the group as root attaches each new indicator to it, growing
                // childCount until it reaches count.
                layoutInflater.inflate(indicatorLayoutRes, it)

            it.forEachIndexed { index, child ->
                child.isSelected = index == position
            }
        }
    }

    @CallSuper
    override fun previous(): Boolean {
        // When the base class does not move back, the tour wraps to the last page, and the call
        // always reports true.
        if (!super.previous())
            select(count - 1)
        return true
    }

    @CallSuper
    override fun next(): Boolean {
        if (!super.next())
            select(0)
        return true
    }
}
