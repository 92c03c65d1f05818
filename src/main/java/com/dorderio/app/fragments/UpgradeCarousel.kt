/*
 * A fragment that shows an upgrade carousel, where the page count depends on the user's plan and
 * feature flags and the pages advance on their own every ten seconds. rebuildPages adds one tour
 * page per slot. onPageSelected saves the position in a companion field that all instances share,
 * then loads that page's image and decides which of three buttons is shown. toggleAutoSwitch owns
 * a single repeating job. Lifecycle callbacks, dragging, app bar offset changes and bus search
 * events turn it on or off, and it only starts while the fragment is resumed and has a view.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.aiWriteAvailable
import com.dorderio.app.utilities.canTryProPlus
import com.dorderio.app.utilities.freeTrialDays
import com.dorderio.core.util.fromHtml
import com.dorderio.app.utilities.hasExtraUpgradePage
import com.dorderio.app.utilities.isEnterpriseUser
import com.dorderio.app.utilities.isProPlusUser
import com.dorderio.app.utilities.openOrInstall
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.toResourceId
import com.dorderio.core.fragment.TourScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchJob
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toolbarActivity
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.MemoryPolicy
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class UpgradeCarousel : TourScreenFragment() {
    override val screen = Screen.UPGRADE_CAROUSEL
    /**
     * Starting from the shared currentPage makes a newly created carousel reopen at the last page
     * shown.
     */
    init {
        pageIndex = currentPage
    }
    /**
     * toggleAutoSwitch checks this flag, so enabling before onResume starts nothing.
     */
    private var resumed = false
    /**
     * A non-null job means auto-switching is on, and toggleAutoSwitch relies on that equivalence.
     */
    private var switchJob: Job? = null

    private val upgradeButton: TextView? by FragmentLazyView<TextView>(this, R.id.bUpgrade, true)
    private val exploreButton: View? by FragmentLazyView<View>(this, R.id.bExplore, true)
    private val tryNowButton: TextView? by FragmentLazyView<TextView>(this, R.id.bTryNow, true)
    private val imageView: ImageView? by FragmentLazyView<ImageView>(this, R.id.ivImage, true)

    override fun restoreSelectedPage(page: Int) {
        pageIndex = page
    }

    override val lastPageIndex: Int get() = pageIndex

    override val indicatorLayoutRes get() = R.layout.item_indicator_upgrade_carousel

    override val isTopLevelScreen get() = false

    fun showsIndicator(): Boolean = true

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        val days = freeTrialDays()
        upgradeButton!!.text = if (days > 0) getQuantityStringWithArgs(R.plurals.p_start_d_day_free_trial, days) else getStringRes(R.string.upgrade_now)
        upgradeButton!!.setOnClickListener {
            // The label number is one-based; with no trial days left the trial offer is skipped.
            activity.showUpgrade("Start trial from carousel page ${selectedPage + 1}", skipTrialOffer = days == 0)
        }

        exploreButton!!.setOnClickListener {
            EventBus.getDefault().post(DrawerItem.IMAGES)
        }
        tryNowButton!!.setOnClickListener {
            // Only the first page sends the AI write command, and only when that feature is
            // available; every other case opens or installs the companion app.
            if (selectedPage == 0 && aiWriteAvailable())
                BusEvent("cmdTryAiWrite", "projects").send()
            else
                activity?.openOrInstall(App.COMMUNICATOR_AI, fromDrawSection = "projects")
        }
    }

    override fun rebuildPages() {
        // The conditions are checked in order, so an enterprise user gets 4 pages whatever the
        // other flags say. A Pro Plus user with AI write gets 2, or 3 when hasExtraUpgradePage is
        // true.
        val pageCount = when {
            isEnterpriseUser() -> 4
            !aiWriteAvailable() -> 5
            !isProPlusUser() -> 6
            else -> 2
        } + (if (hasExtraUpgradePage()) 1 else 0)

        (1..pageCount).forEach {
            addPage(Screen.TOUR_UPGRADE)
        }
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdSearchExpanded" -> toggleAutoSwitch(false)
            "cmdSearchCollapsed" -> toggleAutoSwitch(true)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        toolbarActivity?.let {
            // Auto-switching runs only while the toolbar's menuId is 0.
            toggleAutoSwitch(it.menuId == 0)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Dragging stops auto-switching, and nothing in this method turns it back on.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            toggleAutoSwitch(false)
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // The position goes into the companion field, so it outlives this fragment instance.
        currentPage = position

        imageView?.run {
            try {
                // Positions 0 and 1 both map to image 1. With AI write available, positions from 4
                // up shift down by one, so position 4 loads upgrade_carousel_3 just as position 3
                // does.
                val pageSuffix = position.coerceAtLeast(1).let {
                    if (it >= 4 && aiWriteAvailable())
                        it - 1
                    else
                        it
                }
                com.dorderio.core.util.loadImage("upgrade_carousel_$pageSuffix".toResourceId("drawable")).apply {
                    // The image skips the memory cache, and the drawable already shown is used as
                    // the placeholder until the new one loads.
                    memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    drawable?.let { placeholder(it) }
                }.into(this)
            } catch (e: Throwable) {
                // Cancellation is rethrown so coroutine cancellation still propagates; any other
                // failure is only logged.
                if (e is CancellationException) throw e

                logThrowable(6, e)
            }
        }

        if (position == 0 && aiWriteAvailable()) {
            tryNowButton?.text = if (canTryProPlus())
                getStringRes(R.string.try_now)
            else
                getStringRes(R.string.get_pro_plus).fromHtml()
        } else {
            lifecycleScope.launchJob {
                // The job may run after the user has moved to another page, so a stale position
                // leaves the label alone.
                if (position != currentPage) return@launchJob

                tryNowButton?.let { view ->
                    val label = if (App.COMMUNICATOR_AI.isInstalled(this@UpgradeCarousel))
                        R.string.open
                    else
                        R.string.get_the_app

                    view.setTextRes(label)
                }
            }
        }

        // Try now is hidden for Pro Plus users, on page 0, and on page 3 when AI write is
        // available. Example: a non-Pro-Plus user on page 2 sees only Try now.
        tryNowButton?.isVisible = !isProPlusUser() && position != 0 && (position != 3 || !aiWriteAvailable())
        exploreButton?.isVisible = tryNowButton?.isVisible == false && position == 1
        // Explore needs Try now hidden, and Upgrade needs both hidden, so exactly one of the three
        // buttons is visible.
        upgradeButton?.isVisible = tryNowButton?.isVisible == false && exploreButton?.isVisible == false
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so any toggle that happens during pause cannot
        // start a job.
        resumed = false

        super.onPause()

        toggleAutoSwitch(false)
    }

    override fun onResume() {
        super.onResume()

        resumed = true

        toggleAutoSwitch(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbarActivity?.let {
            toggleAutoSwitch(it.isTablet && it.menuId == 0)
        }
    }

    fun toggleAutoSwitch(enable: Boolean) {
        // Asking for the state already in place returns early. Repeated enable calls from offset
        // changes therefore don't restart the ten-second countdown.
        if ((switchJob != null) == enable)
            return

        switchJob?.cancel()
        switchJob = null

        if (!enable)
            return

        // If the fragment is not resumed or has no view, switchJob stays null, so a later enable
        // can still start it.
        if (resumed && hasActiveView)
            // The job uses the view lifecycle scope, so it ends when the view is destroyed.
            switchJob = viewLifecycleOwner.lifecycleScope.launchJob {
                while (true) {
                    delay(switchDelay)
                    next()
                }
            }
    }

    companion object {
        /**
         * The delay between automatic page advances, in milliseconds.
         */
        const val switchDelay = 10000L
        private var currentPage = 0
    }

    override val layoutRes get() = R.layout.fragment_upgrade_carousel
}
