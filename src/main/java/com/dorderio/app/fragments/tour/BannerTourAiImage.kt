/*
 * Tour banner for AI image generation. Its action schedules the cmdTryAiImage task, and after the
 * base styling it adjusts the tag and AI text for the user's plan.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.aiCreditsEnabled
import com.dorderio.app.utilities.isPaidUser
import com.dorderio.app.utilities.isPlanIncluded
import com.dorderio.businesscards.R
import com.dorderio.core.base.titleColor
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.colorWithAlpha

@StabilityInferred(parameters = 0)
class BannerTourAiImage : BannerTour() {

  override val screen = Screen.TOUR_BANNER_AI_IMAGE

  val aiTextView: TextView? by FragmentLazyView<TextView?>(this, R.id.tvAi, true)

  override val layoutRes get() = R.layout.fragment_tour_banner_ai_image

  override fun onBannerAction() {
    "cmdTryAiImage".scheduleTask()
  }

  override fun onViewCreated2(savedInstanceState: Bundle?) {
    super.onViewCreated2(savedInstanceState)

    // For included plans, the AI text is dimmed to the title color at alpha 128, and paid users
    // get the paid tag in place of the base's included text. Otherwise the tag shows the AI
    // credits label, but only when AI credits are enabled.
    if (isPlanIncluded) {
      aiTextView?.setTextColor(aiTextView?.context.titleColor.colorWithAlpha(128))
      if (isPaidUser())
        tagView?.setText(R.string.paid)
    } else if (aiCreditsEnabled) {
      tagView?.setText(R.string.ai_credits)
    }
  }
}
