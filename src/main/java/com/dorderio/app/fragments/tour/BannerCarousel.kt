/*
 * Shows a paged banner carousel whose pages depend on the user's plan and feature flags, and
 * advances it automatically on a timer. All auto-scroll changes from lifecycle callbacks, app bar
 * offset changes and bus events go through setAutoScroll. That method keeps at most one looping
 * coroutine in autoScrollJob, and only while the fragment is resumed, has a live view and is not
 * in a customization trial. rebuildPages appends pages in a fixed order and may launch a coroutine
 * that loads config or syncs the license, then calls notifyDataSetChanged. The selected page index
 * lives in the companion, so it outlives any single instance.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.*
import com.dorderio.app.widget.wormindicator.WormIndicator
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.fragment.TourScreenFragment
import com.dorderio.core.util.*
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerCarousel : TourScreenFragment() {
    companion object {
        /**
         * Wait between automatic page advances: 10_000 ms, so one page every ten seconds.
         */
        const val autoScrollDelayMs = 10_000L

        /**
         * Kept in the companion rather than the instance, so lastPageIndex gives a recreated
         * fragment the page last selected.
         */
        var lastSelectedPage = 0
    }

    private var autoScrollJob: Job? = null
    private var isResumed = false

    /**
     * Set once the deferred config or license coroutine starts. From then on rebuildPages treats
     * push data as present even while Dorderio.pushData is still null.
     */
    private var pagerFilled = false

    override val lastPageIndex: Int get() = lastSelectedPage

    override val screen: Screen = Screen.BANNER_CAROUSEL

    fun isCarousel() = true

    override val layoutRes = R.layout.fragment_banner_carousel

    override val indicatorLayoutRes = R.layout.item_indicator_upgrade_carousel

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Side padding with clipToPadding off lets neighbouring pages show at the edges, with a
        // 16dp margin between pages.
        pager.setPagerPadding(dpToPixelsInt(16))
        pager.setPageMargin(dpToPixels(16).toInt())
        pager.clipToPadding = false

        (requireView().findViewById<View>(R.id.wormIndicator) as WormIndicator).attachViewPager(pager)
    }

    override val isTopLevelScreen get() = false

    /**
     * Ids not listed are ignored; a pro unlock rebuilds the page set because many pages depend on
     * plan state.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.id) {
            "cmdSearchCollapsed" -> setAutoScroll(true)
            "cmdSearchExpanded" -> setAutoScroll(false)
            "cmdNotifyProUnlocked" -> notifyDataSetChanged()
        }
    }

    /**
     * On every app bar movement, auto-scroll is re-derived from the search state, so it runs only
     * while search is collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        val activity = toolbarActivity
        if (activity != null) {
            val expanded = activity.isSearchExpanded
            setAutoScroll(!expanded)
        }
    }

    private fun setAutoScroll(enable: Boolean) {
        // Acts only when the request differs from whether a job exists. For example,
        // setAutoScroll(true) with a job already running does nothing, so the ten-second timer is
        // not restarted.
        if ((autoScrollJob != null) != enable) {
            autoScrollJob?.cancel()
            autoScrollJob = null

            // If any precondition fails, the job stays null, so a later enable call tries again.
            if (enable && isResumed && hasActiveView() && !isCustomizationTrial) {
                // Scoped to the view lifecycle, so the loop is cancelled when the view is
                // destroyed.
                autoScrollJob = viewLifecycleOwner.lifecycleScope.launchCoroutine {
                    // Loops until cancelled; each pass waits the full delay and then advances one
                    // page with next().
                    while (true) {
                        delay(autoScrollDelayMs)
                        next()
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = toolbarActivity
        if (activity != null) {
            // Starts scrolling only when the activity has a search bar and that bar is collapsed.
            val enable = activity.hasSearchBar && !activity.isSearchExpanded
            setAutoScroll(enable)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // A user drag cancels the timer, so automatic advances do not fight manual swiping.
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
            autoScrollJob?.cancel()
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        lastSelectedPage = position
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        setAutoScroll(true)
    }

    override fun onPause() {
        // The flag is cleared before disabling, so no enable call made during the pause can pass
        // the isResumed check.
        isResumed = false
        super.onPause()
        setAutoScroll(false)
    }

    /**
     * Order of addPage calls is display order. Screens appearing twice are gated so at most one
     * copy is added, except UPGRADE. For example, ANNOTATION is added above when documents are
     * enabled or access is not full, and below only with full access and no documents. UPGRADE is
     * added twice for a free user without a paid plan who also has full but not premium access.
     */
    override fun rebuildPages() {
        val hasPushData = pagerFilled || Dorderio.pushData != null
        val hasSubscriptionData = hasSubscriptionData()

        val isDocumentsEnabled = hasFullAccess && hasDocuments()
        val isDigitalCardEnabled = hasFullAccess && isDigitalCardEnabled
        // Animation requires push data, no digital card, subscription data, availability, and
        // microApps either null or valid.
        val isAnimationEnabled = hasPushData &&
                !isDigitalCardEnabled &&
                isAnimationAvailable() &&
                hasSubscriptionData &&
                microApps.let { it == null || it.isValid() }

        if (isCustomizationTrial)
            addPage(Screen.TOUR_BANNER_CUSTOMIZATION_TRIAL)
        if (isKnowzBannerEnabled)
            addPage(Screen.TOUR_BANNER_KNOWZ)
        if (isFreeUser() && !hasPaidPlan())
            addPage(Screen.TOUR_BANNER_UPGRADE)
        if (isFluerBannerEnabled)
            addPage(Screen.TOUR_BANNER_FLUER)
        if (isDigitalCardEnabled || hasDigitalCards())
            addPage(Screen.TOUR_BANNER_DIGITAL_CARD)
        if (hasFullAccess && TemplateCollection.BUSINESS.predicate()())
            addPage(Screen.TOUR_BANNER_BUSINESS_TEMPLATES)
        if (isFreeUser() && canConvertPdf)
            addPage(Screen.TOUR_BANNER_CONVERT)
        if (hasPushData && hasFullAccess && hasAiLogos())
            addPage(Screen.TOUR_BANNER_AI_LOGO)
        if (hasPushData && hasAiImages())
            addPage(Screen.TOUR_BANNER_AI_IMAGE)
        if (isAnimationEnabled && !isFreeUser())
            addPage(Screen.TOUR_BANNER_ANIMATION)
        if (hasFullAccess && TemplateCollection.AUTOMATED.predicate()())
            addPage(Screen.TOUR_BANNER_AUTOMATION)
        if (hasPushData && isAiWriteEnabled())
            addPage(Screen.TOUR_BANNER_AI_WRITE)
        if (hasFullAccess && !hasPremiumAccess)
            addPage(Screen.TOUR_BANNER_UPGRADE)
        if (hasFullAccess && canShare)
            addPage(Screen.TOUR_BANNER_SHARE)
        if (!isFreeUser() && hasSubscriptionData && canRemoveBackground)
            addPage(Screen.TOUR_BANNER_BACKGROUND_REMOVER)
        if (!isFreeUser() && !hasFullAccess && TemplateCollection.AUTOMATED.predicate()())
            addPage(Screen.TOUR_BANNER_AUTOMATION)
        if (!hasFullAccess && canShare)
            addPage(Screen.TOUR_BANNER_SHARE)
        if (isFreeUser() && !hasCustomFonts())
            addPage(Screen.TOUR_BANNER_FONTS)
        if (isDocumentsEnabled || !hasFullAccess && canAnnotate)
            addPage(Screen.TOUR_BANNER_ANNOTATION)
        // The PDF editor banner takes the place of the images banner.
        if (isDocumentsEnabled || isPdfEditorEnabled()) {
            addPage(Screen.TOUR_BANNER_PDF_EDITOR)
        } else {
            if (hasImages())
                addPage(Screen.TOUR_BANNER_IMAGES)
        }
        if (hasFullAccess && canAnnotate && !isDocumentsEnabled)
            addPage(Screen.TOUR_BANNER_ANNOTATION)
        if (isAnimationEnabled && isFreeUser())
            addPage(Screen.TOUR_BANNER_ANIMATION)
        if (isDocumentsEnabled || hasVideoEditor()) {
            addPage(Screen.TOUR_BANNER_VIDEO_EDITOR)
        }

        val needsConfig = Dorderio.pushData == null
        // Deferred work is needed when config is missing, or when a signed-in user without a trial
        // cannot share yet.
        if (needsConfig || isSignedIn() && !canShare && !isTrialActive()) {
            lifecycleScope.launch {
                // Set first so that any rebuild triggered below counts push data as present.
                pagerFilled = true

                if (needsConfig) {
                    val configurationRepository = Dorderio.configRepository()
                    // Comparing with true handles a nullable result; null or false falls through
                    // to the license check.
                    if (configurationRepository.withConfig() == true) {
                        notifyDataSetChanged()
                        return@launch
                    }
                }

                if (isSignedIn() && !canShare && !isTrialActive()) {
                    val paymentRepository = Dorderio.paymentRepository
                    paymentRepository.syncLicense()
                    // Rebuilds only if the license sync actually granted sharing.
                    if (canShare)
                        notifyDataSetChanged()
                }
            }
        }
    }
}
