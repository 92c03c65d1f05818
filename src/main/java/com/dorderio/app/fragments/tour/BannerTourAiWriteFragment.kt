/*
 * Shows the tour banner for AI writing and restyles it based on the user's AI access. After the
 * base setup, users with access get the stars, label and icon recoloured against the fragment's
 * accent colour, and the tag may switch to a paid label. Users without access see a credits tag
 * only when credits are enabled. Background tinting also covers the corner cut-out, and tapping
 * the banner posts a bus event.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.aiCreditsEnabled
import com.dorderio.app.utilities.hasAiAccess
import com.dorderio.app.utilities.isAiPaid
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.isDarkThemeOfFragment
import com.dorderio.core.base.titleColor
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.colorWithAlpha
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.setImageTint

class BannerTourAiWriteFragment : BannerTour() {
    override val screen = Screen.TOUR_BANNER_AI_WRITE

    /**
     * Every view here is optional and read through safe calls, so a layout without one of these
     * ids leaves that step a no-op.
     */
    val starsView by FragmentLazyView<ImageView?>(this, R.id.ivStars, optional = true)
    private val aiTextView by FragmentLazyView<TextView?>(this, R.id.tvAi, optional = true)
    private val iconView by FragmentLazyView<ImageView?>(this, R.id.ivIcon, optional = true)
    val cornerCutOutView by FragmentLazyView<View?>(this, R.id.vCornerCutOut, optional = true)

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_ai_write

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // There are three outcomes: with access the views are restyled; without access but with
        // credits enabled only the tag text changes; otherwise nothing beyond the base setup runs.
        if (hasAiAccess()) {
            val accentColor = accentColorOfFragment

            starsView?.setImageTint(accentColor)
            aiTextView?.setTextColor(titleColor(activity))

            // The compare is an exact ARGB match against 0xFFFFFFFF, so only pure white forces a
            // black icon and near-white accents keep the icon's default tint.
            if (accentColor == Color.WHITE)
                iconView?.setImageTint(Color.BLACK)

            // Only users who have access can get the paid tag; otherwise the tag keeps whatever
            // the base class set.
            if (isAiPaid())
                tagView?.setText(R.string.paid)
        } else if (aiCreditsEnabled) {
            tagView?.setText(R.string.ai_credits)
        }
    }

    override fun tintBackground(baseBackgroundColor: Int, alpha: Int) {
        super.tintBackground(baseBackgroundColor, alpha)

        // In a dark theme the cut-out gets the alpha-blended colour as a flat tint, and in a light
        // theme its existing drawable is tinted with the same alpha. A cut-out with no background
        // is left alone.
        if (isDarkThemeOfFragment)
            cornerCutOutView?.setBackgroundTint(colorWithAlpha(baseBackgroundColor, alpha))
        else
            cornerCutOutView?.background?.tintDrawable(baseBackgroundColor, 0, activity, true, alpha)
    }

    override fun onBannerAction() {
        BusEvent("cmdTryAiWrite", "home").send()
    }
}
