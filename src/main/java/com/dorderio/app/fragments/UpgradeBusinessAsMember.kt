/*
 * Shows a member the business advantages and lets them ask the workspace admin to upgrade. Tapping
 * the ask-admin button sends a payment request for the current company, and the main progress
 * indicator stays visible for the whole request. On success a confirmation dialog opens and the
 * activity closes after a pause; on failure an error is shown.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.network.Repository
import com.dorderio.app.network.requestPayment
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.showError
import com.dorderio.app.fragments.tour.BusinessOnboardingAdvantagesAdapter
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgs
import kotlinx.coroutines.delay

class UpgradeBusinessAsMember : ScreenFragment() {
    override val screen = Screen.UPGRADE_BUSINESS_AS_MEMBER

    override val layoutRes: Int = R.layout.fragment_upgrade_business_as_member

    private val repository: Repository = Dorderio.repository

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.rvFeatures).adapter = BusinessOnboardingAdvantagesAdapter()

        requireView().findViewById<View>(R.id.bAskAdmin).setOnClickListener {
            // The visible progress indicator doubles as a busy flag, so taps during a pending
            // request start no second one.
            if (getMainProgressVisibility() != View.VISIBLE) handleAskAdminClick()
        }
    }

    fun handleAskAdminClick() {
        setMainProgressVisibility(View.VISIBLE)

        lifecycleScope.launchCoroutine {
            when (val response = repository.requestPayment(currentCompanyId())) {
                is NetworkResponse.Success<*> -> {
                    toolbarActivity?.showDialogScreen(DialogScreen.SUCCESS.create().apply {
                        withArgs(
                            "argTitle" to R.string.request_has_been_sent,
                            "argSubtitle" to R.string.your_request_to_the_admin_etc_sent_successfully
                        )
                    })

                    // Leaves the success dialog on screen for 3.5 seconds before the activity
                    // finishes.
                    delay(3500)

                    activity?.finish()
                }
                is NetworkResponse.Failure -> showError()
            }

            // Runs after either branch and clears the busy state, which lets the button work again
            // after a failure.
            setMainProgressVisibility(View.GONE)
        }
    }
}
