/*
 * Adjusts one page of the intro tour after its view is created. In phone landscape with a
 * full-bleed tour it hides the image. In migration mode, pages 2 and 3 get HTML description text
 * that embeds the migration launch URL, and a tap on that link opens the app.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isFullBleedTour
import com.dorderio.app.utilities.isMigrationMode
import com.dorderio.app.utilities.openApp
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.TourFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.parseHtmlText

class IntroTour : TourFragment() {
    override fun shouldOffsetTop() = isFullBleedTour()
    override val name = "Intro"

    override val screen = Screen.TOUR_INTRO

    override fun onViewCreated2(state: Bundle?) {
        super.onViewCreated2(state)

        // Tablets always keep the image, and so does a tour that is not full bleed.
        if (isLandscape() && !isTablet && isFullBleedTour())
            view?.findViewById<View>(R.id.ivImage)?.visibility = View.GONE

        // Both pages build the same launch URL and differ only in which string resource wraps it.
        if (isMigrationMode() && (page == 2 || page == 3)) {
            view?.findViewById<TextView>(R.id.tvDescription)?.apply {
                text = (
                    if (page == 2) getStringWithArgs(
                        R.string.your_existing_account_and_subscription_have_moved_etc_html,
                        App.DORDERIO.getLaunchUrl("migration")
                    ) else
                    getStringWithArgs(
                        R.string.tap_get_started_to_jump_into_the_upgraded_experience_etc_html,
                        App.DORDERIO.getLaunchUrl("migration")
                    )
                ).parseHtmlText()
                // Taps on the link run this lambda, which opens the app with the migration login
                // link; the handler is bound to viewLifecycleOwner.
                SelectableLinkMovementMethod.applyTo(viewLifecycleOwner, this) {
                    context?.openApp(App.DORDERIO, incomingLoginLink = "migration")
                }
            }
        }
    }
}
