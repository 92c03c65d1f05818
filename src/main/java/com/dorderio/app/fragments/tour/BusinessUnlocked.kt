/*
 * A celebration dialog. For special accounts, it adapts the arc shade and the confetti position to
 * how dark the fragment's accent color is. It then starts the confetti animation, fills in an
 * HTML-formatted subtitle and closes on the button. Dismissing it also finishes the host activity.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorderio.app.utilities.isSpecialAccount
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.darkness
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.parseHtmlText
import com.dorderio.core.util.setImageTint
import com.dorderio.core.view.AnimatedVectorProgressBar
import kotlin.math.abs

class BusinessUnlocked : DialogScreenFragment() {

    override val name = "Business Unlocked Dialog"

    override val layoutId = R.layout.dialog_business_unlocked

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Accounts that are not special get null here, which skips both color adjustments below.
        // The 0.5 is only a fallback value for the darkness.
        val specialAccount = if (isSpecialAccount) accentColorOfFragment else null
        val specialAccountDarkness = specialAccount?.darkness ?: 0.5f

        // Tint the arc shade white when the accent color is dark
        if (specialAccount != null && specialAccountDarkness > 0.75f)
            requireView().findViewById<ImageView>(R.id.ivArcShade).setImageTint(Color.WHITE)

        // Anchor the confetti to the arc when the accent color is about as dark as the primary text color
        requireView().findViewById<ImageView>(R.id.ivConfetti).apply {
            // Example: an accent darkness of 0.8 and a text darkness of 0.9 differ by 0.1. That is
            // under 0.25, so the confetti's bottom is constrained to the arc's bottom.
            if (specialAccount != null && abs(specialAccountDarkness - context.textColorPrimary.darkness) < .25f) {
                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToBottom = R.id.ivArc
                }
            }

            (drawable as? android.graphics.drawable.Animatable)?.start()
        }

        requireView().findViewById<TextView>(R.id.tvSubtitle).text =
            getStringRes(R.string.you_have_successfully_unlocked_all_materials_etc).parseHtmlText()

        requireView().findViewById<View>(R.id.bGotIt).setOnClickListener(::onDismissClicked)
    }

    private fun onDismissClicked(v: View) {
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The activity is captured before super.onDismiss runs and is finished afterwards. If
        // there is no activity, nothing is finished.
        val hostActivity = activity

        super.onDismiss(dialog)

        hostActivity?.finish()
    }
}
