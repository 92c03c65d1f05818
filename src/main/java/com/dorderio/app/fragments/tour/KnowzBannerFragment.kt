/*
 * Tour banner whose action launches the Knowz app, tagging the launch with a campaign built from
 * this app's cookie name plus "_banner".
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.launchApp
import com.dorderio.businesscards.R

class KnowzBannerFragment : BannerTour() {
    override val screen get() = Screen.TOUR_BANNER_KNOWZ

    override val layoutRes get() = R.layout.fragment_tour_banner_knowz

    override fun onBannerAction() {
        activity?.launchApp(App.KNOWZ, campaign = cookieAppName() + "_banner")
    }
}
