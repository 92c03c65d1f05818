/*
 * Shows the app review step of the tour, requesting the bottom inset only once reviewShown is
 * true, and in dark theme repaints the content card with gray7.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.cardview.widget.CardView
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.fragment.TourFragment

class AppReviewTour : TourFragment() {
    override val screen = Screen.TOUR_APP_REVIEW
    override val name = "App Review"
    /**
     * Starts false; shouldApplyBottomInset reads it on every call, so flipping it changes the
     * inset from then on.
     */
    var reviewShown = false

    override fun shouldApplyBottomInset() = reviewShown

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (isDarkThemeOfFragment())
            requireView().findViewById<CardView>(R.id.cvContent).setCardBackgroundColor(resolveColorOfFragment(R.color.gray7))
    }
}
