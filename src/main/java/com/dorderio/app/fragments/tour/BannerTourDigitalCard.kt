/*
 * Tour banner for digital cards. Its action opens App.FLUER when isDigitalCardEnabled is true.
 * Otherwise it posts a delayed "cmdTryDigitalCard" event tagged "banner". The view setup adjusts
 * either the title or the action label, depending on the app flags.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isBusinessCardsApp
import com.dorderio.app.utilities.isDigitalCardEnabled
import com.dorderio.app.utilities.isFluerInstalled
import com.dorderio.app.utilities.openFluer
import com.dorderio.businesscards.R

class BannerTourDigitalCard : BannerTour() {

    override val screen
        get() = Screen.TOUR_BANNER_DIGITAL_CARD

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_digital_card

    override fun onBannerAction() {
        // The branch depends on isDigitalCardEnabled, not on the app-type checks used in
        // onViewCreated2.
        if (isDigitalCardEnabled) {
            activity?.openFluer(App.FLUER, origin = "digital card banner")
        } else {
            BusEvent("cmdTryDigitalCard", "banner").postDelayed()
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Because of else-if, the label switches to the download text only outside the
        // business-cards app, and only when isFluerInstalled holds.
        if (isBusinessCardsApp)
            requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.create_digital_card)
        else if (isFluerInstalled)
            actionView?.setText(R.string.download_fluer_app)
    }
}
