/*
 * Shows the business onboarding intro. It fills the marketing text with a plural string based on
 * SupportContact.contactCount, enables Next at once and loops a bundled video when the layout has
 * one. onCreate preloads industries only on a fresh start, and onSubmit logs the reason and opens
 * the industry setup screen.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.getRawResourceUri
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.util.FragmentLazyView

class BusinessOnboardingIntro : AccountSetupScreen() {
    override val screen = Screen.BUSINESS_ONBOARDING_INTRO

    private val marketingContent: TextView by FragmentLazyView(this, R.id.tvMarketingContent)
    /**
     * Nullable, so every use below goes through a safe call and the screen works without a video
     * view.
     */
    private val videoView: VideoView? by FragmentLazyView(this, R.id.vv, true)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        marketingContent.text = getQuantityStringWithArgs(
            R.plurals.p_get_instant_access_to_d_pieces_of_branded_marketing_content_etc,
            SupportContact.contactCount
        )

        setNextEnabled(true)

        videoView?.apply {
            setOnPreparedListener {
                it.isLooping = true
                videoView?.let { videoView ->
                    (videoView.layoutParams as ConstraintLayout.LayoutParams).apply {
                        height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        dimensionRatio = null
                    }.let { videoView.layoutParams = it }
                }
                it.start()
            }
            // If the fragment has no activity, the method returns before any URI is set, so the
            // prepared listener never runs.
            setVideoURI(getRawResourceUri(R.raw.business_onboarding_intro, activity ?: return))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // savedInstanceState is null only on first creation, so industries are not preloaded again
        // after a recreate.
        if (savedInstanceState == null) {
            preloadIndustries()
        }
    }

    override fun onSubmit() {
        Analytics.logEvent(
            "business_intro",
            mapOf("reason" to reason)
        )

        openScreen(Screen.BUSINESS_ONBOARDING_SETUP_INDUSTRY)
    }

    override val layoutRes = R.layout.fragment_business_onboarding_intro
}
