/*
 * Shows the tour banner for animation. Tapping it creates an animation project when the feature is
 * available and opens the paywall otherwise. As a CreateProjectEntry, the fragment lets project
 * creation drive its progress indicator and always allow retries. Bus events go to that
 * interface's handler.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.CreateProjectEntry
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.isAnimationAvailable
import com.dorderio.app.utilities.showPaywall
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toolbarActivity

class BannerTourAnimationFragment : BannerTour(), CreateProjectEntry {
    var entryEnabled: Boolean = false
    override val screen = Screen.TOUR_BANNER_ANIMATION

    val hostActivity: ToolbarActivity?
        get() = toolbarActivity

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_animation

    /**
     * Loading maps to VISIBLE and not loading maps to GONE, so the hidden indicator reserves no
     * space.
     */
    override fun setProjectLoading(loading: Boolean) = setProgressVisibility(if (loading) View.VISIBLE else View.GONE)

    override fun canRetry(): Boolean = true

    override fun onBannerAction() {
        if (isAnimationAvailable())
            createProjectForAnimation()
        else
            showPaywall()
    }

    /**
     * The qualified super call sends events to CreateProjectEntry's handler rather than to
     * BannerTour's.
     */
    override fun onEventMainThread(event: BusEvent) {
        super<CreateProjectEntry>.onEventMainThread(event)
    }
}
