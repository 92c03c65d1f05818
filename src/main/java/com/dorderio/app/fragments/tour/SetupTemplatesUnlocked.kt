/*
 * Shows how many premium templates the user's credits unlocked, and offers an incentive to earn
 * more. On first creation, credits are observed through the activity. After recreation, the view
 * renders straight from remainingCredits. loadCredits either renders through showUnlocked or falls
 * back to verifyConnection, which shows an error and a refresh button. Refresh hides them again,
 * shows progress and reloads.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.checkConnectivity
import com.dorderio.app.utilities.observeCredits
import com.dorderio.app.utilities.remainingCredits
import com.dorderio.app.utilities.userFirstName
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.checkFragmentNetworkAvailable
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.Job

class SetupTemplatesUnlocked : TourDialog() {

    /**
     * Overrides TourDialog's default of true.
     */
    override var dialogFlag = false

    override val screen: DialogScreen
        get() = DialogScreen.SETUP_TEMPLATES_UNLOCKED

    override val layoutId: Int
        get() = R.layout.dialog_setup_templates_unlocked

    private val creditText by FragmentLazyView<TextView>(this, R.id.tvCredit)

    private val moreCreditText by FragmentLazyView<TextView>(this, R.id.tvMoreCredit)

    val progressLayout by FragmentLazyView<View>(this, R.id.llProgress)

    val creditLayout by FragmentLazyView<View>(this, R.id.llCredit)

    private val errorText by FragmentLazyView<TextView>(this, R.id.tvError)

    val refreshButton by FragmentLazyView<View>(this, R.id.bRefresh)

    private val closeButton by FragmentLazyView<View>(this, R.id.bClose)

    private val skipButton by FragmentLazyView<View>(this, R.id.bSkip)

    private val moreCreditButton by FragmentLazyView<TextView>(this, R.id.bMoreCredit)

    /**
     * Returns null when there is no activity. Known credits with a non-empty
     * AvailableAction.load() render at once. Known credits without saved actions wait for a
     * connectivity check first. A null credit shows the error only while the view is active.
     */
    fun loadCredits(): Job? = activity?.observeCredits { credit ->
        if (credit != null && !AvailableAction.load().isEmpty())
            showUnlocked(credit)
        else if (credit != null) {
            activity?.checkConnectivity {
                if (it)
                    showUnlocked(credit)
                else
                    verifyConnection()
            }
        } else if (hasActiveView)
            verifyConnection()
    }

    private fun verifyConnection() {
        // Example: if the credits are missing while the device is online, the error reads
        // terrible_failure; if offline, it reads please_check_your_connection.
        checkFragmentNetworkAvailable { online ->
            setProgressVisibility(View.GONE)
            errorText.visibility = View.VISIBLE
            refreshButton.visibility = View.VISIBLE
            errorText.setTextResource(if (online) R.string.terrible_failure else R.string.please_check_your_connection)
        }
    }

    fun showUnlocked(credit: Int = remainingCredits) {
        val incentive = Incentive.current()

        // With no credits and no incentive there is nothing to show, so the dialog closes.
        if (credit == 0 && incentive == null) {
            dismiss()
        } else if (hasActiveView) {
            if (credit > 0) {
                val name = userFirstName

                // The three setup incentives get one sentence carrying both the name and the
                // count. Any other incentive, or none, gets a thanks sentence followed by a
                // separate count sentence.
                creditText.text =
                    when (incentive) {
                        Incentive.SETUP_START,
                        Incentive.SETUP, Incentive.SETUP_FINISH ->
                            getQuantityStringWithArgs(R.plurals.p_s2_weve_unlocked_d1_premium_templates_for_you, credit, name)

                        else ->
                            "${getStringWithArgs(R.string.s_thanks_for_setting_up_your_account, name)} ${getQuantityStringWithArgs(R.plurals.p_weve_unlocked_d_premium_templates_for_you, credit)}"
                    }
            } else {
                // Zero credits with an incentive: the credit line is hidden and Close is swapped
                // for Skip, which forwards its click to Close's listener.
                creditText.visibility = View.GONE
                closeButton.visibility = View.GONE
                skipButton.visibility = View.VISIBLE

                skipButton.setOnClickListener {
                    closeButton.callOnClick()
                }
            }

            if (incentive != null) {
                // This plural is driven by incentive.amount, not by the credit count.
                moreCreditText.text =
                    getQuantityStringWithArgs(R.plurals.p_want_to_get_another_d_premium_templates_q, incentive.amount)
                moreCreditButton.setTextResource(incentive.textRes)
                // The incentive starts only when a toolbar activity exists, but the dialog is
                // dismissed either way.
                moreCreditButton.setOnClickListener {
                    toolbarActivity?.let { incentive.start(it) }
                    dismiss()
                }
            } else {
                moreCreditText.visibility = View.GONE
                moreCreditButton.visibility = View.GONE
            }

            // The progress is swapped for the credit layout last, so the content appears already
            // filled in.
            progressLayout.visibility = View.GONE
            creditLayout.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        if (savedInstanceState != null)
            // This uses the default remainingCredits instead of observing the credits again.
            showUnlocked()
        else
            loadCredits()

        refreshButton.setOnClickListener {
            setProgressVisibility(View.VISIBLE)
            errorText.visibility = View.GONE
            refreshButton.visibility = View.GONE

            loadCredits()
        }
    }
}
