/*
 * Tour banner for sharing whose action schedules the "cmdInviteTeam" task rather than running it
 * directly.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.businesscards.R

class ShareBannerFragment : BannerTour() {
    override val screen get() = Screen.TOUR_BANNER_SHARE

    override val layoutRes get() = R.layout.fragment_tour_banner_share

    override fun onBannerAction() {
        scheduleTask("cmdInviteTeam")
    }
}
