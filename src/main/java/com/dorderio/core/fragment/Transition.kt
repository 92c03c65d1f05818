package com.dorderio.core.fragment

import androidx.annotation.AnimatorRes
import androidx.fragment.app.FragmentTransaction
import com.dorderio.businesscards.R

/**
 * How a fragment transaction animates. The slide transitions use the slide animators, whose
 * distances [ScreenFragment.onCreateAnimator] fits to the screen size; [OPEN] uses the
 * platform's open transition.
 */
enum class Transition(
    @AnimatorRes private val enter: Int,
    @AnimatorRes private val exit: Int,
    @AnimatorRes private val popEnter: Int,
    @AnimatorRes private val popExit: Int,
    private val transit: Int = FragmentTransaction.TRANSIT_NONE
) {
    /** The new screen slides in from the left. */
    LEFT(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left),

    /** The new screen slides in from the right. */
    RIGHT(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right),

    /** The new screen slides in from the top over the old one. */
    TOP(R.animator.slide_in_top, R.animator.none, R.animator.none, R.animator.slide_out_top),

    /** The platform's fragment open transition. */
    OPEN(0, 0, 0, 0, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

    fun applyTo(transaction: FragmentTransaction) {
        if (transit != FragmentTransaction.TRANSIT_NONE)
            transaction.setTransition(transit)
        else
            transaction.setCustomAnimations(enter, exit, popEnter, popExit)
    }
}
