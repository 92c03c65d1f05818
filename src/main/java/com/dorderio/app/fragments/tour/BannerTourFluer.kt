/*
 * Tour banner screen for the Fluer app: the banner action launches that app, and the automation
 * button logs its own click event before running the same action.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getCookieAppName
import com.dorderio.app.utilities.startApp
import com.dorderio.businesscards.R

class BannerTourFluer : BannerTour() {

    override val screen = Screen.TOUR_BANNER_FLUER

    override val layoutRes get() = R.layout.fragment_tour_banner_fluer

    override fun onBannerAction() {
        // The launch is tagged with the getCookieAppName() result plus "_banner".
        activity?.startApp(App.FLUER, extraAction = getCookieAppName() + "_banner")
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        requireView().findViewById<View>(R.id.bAutomationAction).setOnClickListener {
            Analytics.logEvent("Banner click", mapOf("item" to "fluer_auto_create"))

            onBannerAction()
        }
    }

}
