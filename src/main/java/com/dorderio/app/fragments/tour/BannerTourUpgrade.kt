/*
 * A banner tour page whose action opens the upgrade screen, and whose title gets the upgrade
 * styling after the parent has set up the view. A missing or non-TextView title reaches
 * applyUpgradeTitle as null.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.applyUpgradeTitle
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.businesscards.R

class BannerTourUpgrade : BannerTour() {

    override fun onBannerAction() {
        // The fixed string labels this upgrade request; while the fragment has no activity, the
        // tap does nothing.
        activity?.openUpgradeScreen("Get banner offer")
    }

    override val screen = Screen.TOUR_BANNER_UPGRADE

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        (view?.findViewById<View>(R.id.tvTitle) as? TextView).applyUpgradeTitle()
    }

    override val layoutRes = R.layout.fragment_tour_banner_upgrade
}
