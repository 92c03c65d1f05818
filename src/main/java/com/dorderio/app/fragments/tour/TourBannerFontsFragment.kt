/*
 * Tour banner with the fonts layout and screen id. Its banner action opens the upgrade screen
 * tagged "Get fonts". After the base view setup, actionView is wired through setupActionView.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.setupActionView
import com.dorderio.businesscards.R

class TourBannerFontsFragment : BannerTour() {
    override val layoutRes: Int get() = R.layout.fragment_tour_banner_fonts
    override val screen = Screen.TOUR_BANNER_FONTS

    override fun onBannerAction() {
        activity?.openUpgradeScreen("Get fonts")
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        setupActionView(actionView)
    }
}
