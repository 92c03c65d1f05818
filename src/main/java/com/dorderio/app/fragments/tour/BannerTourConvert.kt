/*
 * Tour banner for conversion. Its action either opens App.FLUER with the "convert banner" origin
 * when isFluerApp() holds, or schedules the "cmdShowConvertScreen" task by name.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isFluerApp
import com.dorderio.app.utilities.openFluer
import com.dorderio.businesscards.R

class BannerTourConvert : BannerTour() {

    override val screen
        get() = Screen.TOUR_BANNER_CONVERT

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_converter

    override fun onBannerAction() {
        if (isFluerApp()) {
            activity?.openFluer(App.FLUER, origin = "convert banner")
        } else {
            "cmdShowConvertScreen".scheduleTask()
        }
    }
}
