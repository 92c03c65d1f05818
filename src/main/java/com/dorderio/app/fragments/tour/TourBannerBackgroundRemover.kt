/*
 * Shows the background remover banner page of the tour: its action posts the
 * "cmdStartBackgroundRemoval" event.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.isFreeTier
import com.dorderio.app.utilities.isPaidTier
import com.dorderio.businesscards.R

class TourBannerBackgroundRemover : BannerTour() {

    override val screen = Screen.TOUR_BANNER_BACKGROUND_REMOVER

    override fun onBannerAction() {
        "cmdStartBackgroundRemoval".postEvent()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The tag reads paid or free by tier; if neither applies, it keeps its layout text.
        if (isPaidTier())
            tagView?.setText(R.string.paid)
        else if (isFreeTier())
            tagView?.setText(R.string.free)
    }

    override val layoutRes get() = R.layout.fragment_tour_banner_background_remover
}
