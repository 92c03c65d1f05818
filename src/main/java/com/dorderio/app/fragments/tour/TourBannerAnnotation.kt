/*
 * Tour banner for annotation. When shouldUseFluerApp() holds, the action button gets the download
 * string, and tapping it opens App.FLUER with source "annotation banner"; otherwise tapping posts
 * the "cmdStartPdfEdit" event.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.shouldUseFluerApp
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor

class TourBannerAnnotation : BannerTour() {
    override val screen = Screen.TOUR_BANNER_ANNOTATION

    override val pagingState: ScreenDescriptor? get() = screen

    override val layoutRes: Int get() = R.layout.fragment_tour_banner_annotation

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (shouldUseFluerApp())
            actionView?.setText(R.string.download_fluer_app)
    }

    override fun onBannerAction() {
        // The same check also chooses the label in onViewCreated2, so the label and the action
        // match.
        if (shouldUseFluerApp())
            activity?.openApp(App.FLUER, source = "annotation banner")
        else
            postEvent("cmdStartPdfEdit")
    }
}
