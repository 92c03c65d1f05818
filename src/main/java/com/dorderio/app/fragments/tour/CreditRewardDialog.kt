/*
 * Shows a credit reward dialog whose text depends on the integer "item" argument. Below 1 it
 * thanks the user and shows the current balance, rewriting that line whenever the observed balance
 * changes. Otherwise it states how many credits were granted. Creating the dialog removes the
 * stored reward preference, and the close button dismisses it.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.aiCredits
import com.dorderio.app.utilities.isAiCreditsEnabled
import com.dorderio.app.utilities.observeBalance
import com.dorderio.app.utilities.userFirstName
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.localizeIntWithSeparator
import com.dorderio.core.base.remove
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView

class CreditRewardDialog : DialogScreenFragment() {

    private val title = "Credit Reward"

    override val name get() = title

    override val layoutResId get() = R.layout.dialog_credit_reward

    val badgeView: TextView by FragmentLazyView<TextView>(this, R.id.tvBadge)

    private val creditView: TextView by FragmentLazyView<TextView>(this, R.id.tvCredit)

    private val closeButton: View by FragmentLazyView<View>(this, R.id.bClose)

    override fun onDialogCreated(d: AlertDialog) {
        // Clears the stored reward flag as soon as the dialog exists, whatever way the user later
        // closes it.
        userPrefs.remove("prefsKeyCreditReward")
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // A missing arguments bundle or an absent key both give 0, which takes the thank-you
        // branches below.
        val item = arguments?.getInt("item") ?: 0

        // With item 1500, this gives the separator-formatted number, then the product name, then
        // the AI credits label.
        badgeView.text = if (item < 1)
            R.string.thanks_s.getStringWithArgs(userFirstName)
        else
            "${item.localizeIntWithSeparator()} ${SupportContact.productName} ${R.string.ai_credits.getStringRes()}"

        creditView.text =
            if (item < 1) {
                // Only rewrites the text while the fragment still has a view, since the callback
                // can arrive after the view is destroyed; the string returned below shows the
                // balance known right now.
                activity.observeBalance { _: Int? ->
                    if (hasActiveView())
                        creditView.text = "${R.string.your_new_balance_is.getStringRes()} ${getQuantityStringWithArgs(R.plurals.p_credits, aiCredits)}"
                }
                "${R.string.your_new_balance_is.getStringRes()} ${getQuantityStringWithArgs(R.plurals.p_credits, aiCredits)}"
            } else
                if (isAiCreditsEnabled)
                    // The wording names the product when AI credits are enabled; otherwise a
                    // plural resource picks the wording from the item count.
                    R.string.youve_earned_d1_s2_ai_credits.getStringWithArgs(item, SupportContact.productName)
                else
                    getQuantityStringWithArgs(R.plurals.p_weve_given_you_d_more_credits, item)

        closeButton.setOnClickListener { dismiss() }
    }
}
