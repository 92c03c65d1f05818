/*
 * Tour banner promoting PDF editing. After the base view setup it adjusts its labels. Its action
 * either launches the Fluer app or posts a bus event to start PDF editing.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isFluerApp
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.launchApp
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs

class PdfEditorBannerFragment : BannerTour() {
    override val screen get() = Screen.TOUR_BANNER_PDF_EDITOR

    override val layoutRes get() = R.layout.fragment_tour_banner_pdf_editor

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        // The preference defaults to true, so labels change only once free PDF imports are
        // explicitly turned off. The Fluer check runs afterwards and wins over the action label
        // set here.
        if (!prefs().getBoolean("prefsKeyFreePdfImports", true)) {
            tagView?.setText(if (isProUser) R.string.included_in_plan else R.string.pro_plus)
            actionView?.setText(R.string.get_pro_plus)
        }
        if (isFluerApp)
            actionView?.setText(R.string.download_fluer_app)
    }

    override fun onBannerAction() {
        if (isFluerApp)
            context?.launchApp(App.FLUER, campaign = "pdf banner")
        else
            BusEvent("cmdStartPdfEdit", bool = true).postDelayed()
    }
}
