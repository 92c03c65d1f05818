/*
 * Shows a company's workspace customization while it runs, then switches to a ready screen with a
 * start button. Arguments give the company id and industry, bus events move the preview progress
 * forward, and a success event or a finished company ends it. The fields lastProgress, canPreview
 * and done are saved with the instance and restored in onViewCreated2. After recreation the
 * company is fetched again, so a customization that finished in the meantime still shows success.
 * The PendingDesignWsPinger subscription is held from onResume to onPause.
 */
package com.dorderio.app.fragments.tour

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.findCompany
import com.dorderio.app.utilities.openCompany
import com.dorderio.app.widget.CustomizationHeaderFrameLayout
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.setAboveIdRule
import com.dorderio.core.util.withNotificationManager

class BusinessOnboardingProgress : ScreenFragment() {
    companion object {
        /**
         * Bundle keys for the three state fields, written in onSaveInstanceState and read in
         * onViewCreated2.
         */
        const val LAST_PROGRESS_KEY = "LAST_PROGRESS"
        const val CAN_PREVIEW_KEY = "CAN_PREVIEW"
        const val DONE_KEY = "DONE"
    }

    private val repository = Dorderio.repository

    override val screen = Screen.BUSINESS_ONBOARDING_PROGRESS
    override val layoutRes = R.layout.fragment_business_onboarding_progress

    private var workspaceForCustomization: String? = null
    /**
     * Stays -1 when the argument is absent, and findCompany is still called with that value.
     */
    private var companyId: Long = -1L
    private var company: Company? = null
    /**
     * Starts at -1 so that the first updateProgress(0) counts as an increase and replaces the
     * text.
     */
    private var lastProgress = -1
    private var canPreview = false
    private var done = false

    private val previewView by FragmentLazyView<TextView>(this, R.id.bPreview, true)

    private fun loadArguments() {
        workspaceForCustomization = arguments?.getString("argOnboardingWorkspaceForCustomization")
        companyId = arguments?.getLong("argCompanyId", -1L) ?: -1L
        company = findCompany(companyId)
    }

    private fun populateViews() {
        view?.findViewById<View>(R.id.bClose)?.setOnClickListener {
            activity?.finish()
        }

        (view?.findViewById<View>(R.id.rvFeatures) as? RecyclerView)?.adapter = BusinessOnboardingAdvantagesAdapter()

        // Matches the chosen industry by comparing the string form of each option id with the
        // workspace argument.
        val industry = Cache.industryOptions?.find { it.id?.toString() == workspaceForCustomization }

        company?.let { company ->
            val header = view?.findViewById<View>(R.id.flHeader) as? CustomizationHeaderFrameLayout

            if (header != null) {
                // The label uses the industry's string resource when it has one, else its title,
                // and is null when no industry matched.
                header.setWorkspace(
                    company,
                    industry?.let { it.stringRes?.getStringRes() ?: it.title }
                )
            }
        }

        // On a fresh start this shows -1 for a moment, until onViewCreated2 calls updateProgress.
        previewView?.text = getStringWithArgs(R.string.preview_workspace_d_ready, lastProgress)
    }

    private fun updateProgress(progress: Int) {
        // Progress only moves forward: with lastProgress 40, an event of 30 is ignored and an
        // event of 55 shows 55.
        previewView?.let { previewView ->
            if (progress > lastProgress) {
                lastProgress = progress
                previewView.text = getStringWithArgs(R.string.preview_workspace_d_ready, progress)
            }

            // The click listener is attached once, and a later canPreview of false does not remove
            // it.
            if (canPreview && !previewView.hasOnClickListeners()) {
                previewView.isEnabled = true
                previewView.setOnClickListener {
                    activity?.openCompany(companyId, company = company)
                }
            }
        }
    }

    private fun showSuccessState() {
        // Set before touching views, so the state is saved even when the view is gone.
        done = true
        view?.run {
            (findViewById<View>(R.id.tvWorkspaceStatus) as? TextView)?.setText(R.string.your_workspace_is_ready)
            findViewById<View>(R.id.tvTitle)?.isVisible = false
            findViewById<View>(R.id.rvFeatures)?.isVisible = false
            findViewById<View>(R.id.vDivider)?.isVisible = false
            previewView?.isVisible = false

            findViewById<View>(R.id.bStart)?.run {
                isVisible = true
                setOnClickListener {
                    val companyId = companyId

                    // Cancels the notification whose id is the company id cut to an Int.
                    activity?.withNotificationManager(true) {
                        cancel(companyId.toInt())
                    }

                    activity?.openCompany(companyId, company = company)
                }
            }

            // The success animation plays only in portrait or on tablets.
            if (!isLandscape() || isTablet) {
                (findViewById<View>(R.id.ivProgressSuccess) as? ImageView)?.run {
                    isVisible = true
                    (drawable as AnimatedVectorDrawable).start()
                }
            }

            (findViewById<View>(R.id.sv)?.layoutParams as? RelativeLayout.LayoutParams)?.setAboveIdRule(R.id.flReadyContainer)

            // Made visible after the scroll view is placed above it.
            findViewById<View>(R.id.flReadyContainer)?.isVisible = true
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        loadArguments()
        populateViews()

        // Without saved state, the fields keep their defaults of false.
        canPreview = savedInstanceState?.getBoolean(CAN_PREVIEW_KEY) ?: canPreview
        done = savedInstanceState?.getBoolean(DONE_KEY) ?: done

        if (done) {
            showSuccessState()
        } else {
            // A fresh creation starts at 0; a recreation resumes from the saved progress.
            updateProgress(savedInstanceState?.getInt(LAST_PROGRESS_KEY) ?: 0)

            // After recreation, refresh the company and show success if customization has finished meanwhile
            if (savedInstanceState != null) {
                lifecycleScope.launchSafely {
                    // Only the company is used from the returned pair.
                    val (_, c) = repository.fetchCompany(companyId)
                    company = c

                    // A null company leaves the progress screen as it is.
                    if (c != null && !c.customizationInProgress)
                        showSuccessState()
                }
            }
        }
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.id) {
            "cmdAutomationProgress" -> {
                (event.data as? DesignStatusMessage)?.let { msg ->
                    if (msg.companyId == companyId && msg.campaignId == null) {
                        // Preview is allowed only when flag is exactly false, so a null flag
                        // disables it.
                        canPreview = event.flag == false
                        updateProgress(event.count)
                    }
                }
            }
            "cmdAutomationSuccess" -> {
                (event.item as? DesignStatusMessage)?.let { msg ->
                    if (msg.companyId == companyId && msg.campaignId == null)
                        // Only company-level messages count; any with a campaign id are ignored,
                        // and this message is read from event.item, not event.data.
                        showSuccessState()
                }
            }
        }
    }

    override fun onPause() {
        // Unsubscribes before the superclass pause runs, mirroring the subscribe call that follows
        // super in onResume.
        PendingDesignWsPinger.run { unsubscribe() }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PendingDesignWsPinger.run { subscribe(this@BusinessOnboardingProgress.requireActivity()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves lastProgress as -1 when no progress was shown yet, for example when the ready
        // state was restored.
        outState.putInt(LAST_PROGRESS_KEY, lastProgress)
        outState.putBoolean(CAN_PREVIEW_KEY, canPreview)
        outState.putBoolean(DONE_KEY, done)
    }

}
