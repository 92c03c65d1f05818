/*
 * Tour dialog that reports how many premium templates the email-validation incentive unlocked,
 * after drawing its step indicators.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Incentive
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.util.lazyView

class SetupEmailValidated : TourDialog() {

    var loadEnabled = false

    override val screen = DialogScreen.SETUP_EMAIL_VALIDATED

    private val creditView = lazyView<TextView>(R.id.tvCredit)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupIndicators()

        // The VALIDATE incentive's funding amount fills the plural string, so the wording follows
        // that number.
        creditView.value.text = getQuantityStringWithArgs(
            R.plurals.p_weve_unlocked_d_premium_templates_for_you,
            AvailableAction.forIncentive(Incentive.VALIDATE).fundingAmount
        )
    }

    override val layoutId = R.layout.dialog_setup_email_validated
}
