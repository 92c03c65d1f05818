/*
 * Banner tour page for the video editor. When usesExternalVideoEditor() is true, the action text
 * changes to a download prompt and the action opens the external app. Otherwise the action posts
 * an event that starts the in-app video editor.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.usesExternalVideoEditor
import com.dorderio.businesscards.R

class TourBannerVideoEditorFragment : BannerTour() {
    override val screen = Screen.TOUR_BANNER_VIDEO_EDITOR

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (usesExternalVideoEditor())
            actionView?.setText(R.string.download_fluer_app)
    }

    override val layoutRes get() = R.layout.fragment_tour_banner_video_editor

    override fun onBannerAction() {
        if (usesExternalVideoEditor())
            activity?.openApp(App.FLUER, analyticsLabel = "video banner")
        else
            "cmdStartVideoEdit".postEvent()
    }
}
