package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.util.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.onGlobalLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

/**
 * Screen host for a page set: it forwards visibility, offset, refresh and clearing to its page
 * fragments.
 */
abstract class PagerScreenFragment : ScreenFragment(), Pager {

    final override val ownerActivity: ToolbarActivity? = null
    override val toolbarTabLayout: TabLayout? get() = null

    // State

    final override var selectedPage = 0

    final override var selectedExtraTab = 0

    /**
     * The page shown first: the [defaultPage] picked while building the pages, else the
     * "first_page" argument, or the first page.
     */
    override val lastPageIndex: Int
        get() = if (defaultPage >= 0) defaultPage else firstPage

    /** The "first_page" argument, or 0. */
    val firstPage: Int
        get() = arguments?.getInt(Pager.FIRST_PAGE, 0) ?: 0

    /** The page to select after a rebuild, set by [rebuildPages]; -1 for none. */
    var defaultPage = -1

    final override var isRestored = false

    final override var isUpdating = false

    final override var isPagesReady = false

    override fun restoreSelectedPage(selectedPage: Int) { }


    // Config

    var pageIndex = 0

    var tabMode = 0

    var contentId = 0

    final override var isTabLayoutSynchronous = false

    var hasPendingSelection = false

    var isInitializing = false

    final override var canElevateTabs = false

    final override val isPagerAdded: Boolean get() = isAdded

    override val offscreenPageLimit: Int
        get() = 1

    open fun hasTabLayoutSpace() = false

    open fun usesTabSelectionCondition() = false

    open fun liftsAppBarOnScroll() = false

    open fun hostsChildFragments() = true


    private val pagerView: ViewPager? by FragmentLazyView<ViewPager>(this, R.id.vp)

    override val pager: ViewPager get() = pagerView!!

    override val pagerAdapter: PagerAdapter get() = pager.adapter!!

    // The tab layout may be absent from the layout
    override val tabLayout: TabLayout? by FragmentLazyView<TabLayout>(this, R.id.tl, true)

    override fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    final override val tabLayoutResIds = mutableListOf<Int>()

    open fun onScrollTabsBy(dX: Int) { }

    override val fragment: Fragment get() = this

    final override val fragments = SparseArray<ScreenFragment>()

    final override val pages = mutableListOf<ScreenDescriptor>()

    override val count: Int get() = pages.size

    /** The number of pages, for callers that ask for it as a function. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("pageCount")
    fun getCount(): Int = count

    /**
     * Tells the pager's adapter that the pages' content changed; the pages themselves stay (no rebuild, no refresh).
     * The tab layout fills its tabs again and selects the pager's page, while [isUpdating], as in a rebuild.
     */
    fun notifyPagesChanged() {
        isUpdating = true
        pagerAdapter.notifyDataSetChanged()
        isUpdating = false
    }

    /** Rebuilds the pages with a new adapter, keeping the selected page unless told to reset it. */
    fun reloadPages(resetSelectedPage: Boolean = true) = notifyDataSetChanged(true, resetSelectedPage)

    /**
     * Adds a page whose tab has [testKey] (or [tag]) as its content description, by which UI
     * tests find it.
     */
    fun add(
        page: ScreenDescriptor,
        title: String? = "",
        @DrawableRes iconId: Int = 0,
        @LayoutRes layout: Int = 0,
        testKey: String? = null,
        tag: String? = null,
        index: Int = -1
    ) = addPage(page, title.orEmpty(), iconId, layout, testKey ?: tag, index)

    fun add(
        page: ScreenDescriptor,
        @StringRes titleId: Int,
        @DrawableRes iconId: Int = 0,
        @LayoutRes layout: Int = 0,
        testKey: String? = null,
        tag: String? = null,
        index: Int = -1
    ) = addPage(page, titleId, iconId, layout, testKey ?: tag, index)

    /** Whether the tab layout is hidden. */
    open fun hideTabs() = false

    /** Shows or hides the tab layout as [hideTabs] says; runs whenever the tabs are applied. */
    open fun updateTabsVisibility() {
        tabLayout?.visibility = if (hideTabs()) View.GONE else View.VISIBLE
    }

    override fun onTabsApplied() {
        super.onTabsApplied()

        updateTabsVisibility()
    }

    /** Index of the page that is shown. */
    val currentPosition: Int
        get() = selectedPage

    /** The page screens created so far, by page index. */
    val pageFragments: SparseArray<ScreenFragment>
        get() = fragments

    /**
     * A layout named through [getLayoutId] wins; otherwise the layout is picked from tab space
     * and tab mode, and with the default of no tab space the plain pager layout is used.
     */
    override val layoutRes: Int get() = when {
        getLayoutId() != 0 -> getLayoutId()
        !hasTabLayoutSpace() -> R.layout.fragment_pager
        isFixedTabMode -> R.layout.fragment_tab_pager_fixed
        else -> R.layout.fragment_tab_pager
    }

    final override val tabTitles = mutableListOf<String>()

    final override val tabIconResIds = mutableListOf<Int>()

    final override val tabContentDescriptions = mutableListOf<String?>()

    /**
     * A selection asked for before the view exists is parked here; pendingIndex -1 means no index
     * is waiting.
     */
    private var pendingPage: ScreenDescriptor? = null
    private var pendingIndex = -1

    fun addPageByTitle(
        page: ScreenDescriptor,
        title: String,
        iconId: Int = 0,
        layoutId: Int = 0,
        contentDescription: String? = null,
        position: Int = -1
    ) = addPage(page, title, iconId, layoutId, contentDescription, position)

    final override fun addPage(
        page: ScreenDescriptor,
        titleId: Int,
        iconId: Int,
        layoutId: Int,
        contentDescription: String?,
        position: Int
    ) = super.addPage(page, titleId, iconId, layoutId, contentDescription, position)

    final override fun indexOfPage(page: ScreenDescriptor) = super.indexOfPage(page)

    final override fun pageAt(position: Int): ScreenDescriptor? = super.pageAt(position)

    final override fun select(page: ScreenDescriptor, smoothScroll: Boolean) {
        if (hasActiveView)
            super.select(page, smoothScroll)
        else // Remember the selection until the pager is available
            pendingPage = page
    }

    override fun select(page: Int, smoothScroll: Boolean) {
        if (hasActiveView)
            super.select(page, smoothScroll)
        else // Remember the selection until the pager is available
            pendingIndex = page
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        createPagerView(savedInstanceState)
    }

    /**
     * The passed first page is ignored in favour of the "first_page" argument, where -1 means none
     * was given.
     */
    fun createPagerView(savedInstanceState: Bundle?, passedFirstPage: Int = -1) {
        // The first page always comes from the arguments
        createView(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        // fragments is keyed by page index, so only the shown page receives the
        // visibility change.
        fragments[selectedPage]?.userVisibleHint = isVisibleToUser

        if (isVisibleToUser && !isInitializing && usesTabSelectionCondition()) {
            // The condition is only installed once initialization is finished and the screen is
            // visible; it holds while the active page keeps no offscreen pages.
            setTabSelectionCondition { (fragments[selectedPage] as? Pager)?.offscreenPageLimit == 0 }
        }
    }

    /**
     * Tabs may be elevated when either this screen or the shown page allows it.
     */
    open fun canElevateTabsFromParent(): Boolean =
        canElevateTabs || (fragments[selectedPage] as? PagerScreenFragment)?.canElevateTabsFromParent() == true

    override fun clearItems() {
        // The shown page is cleared only when no child screen is present.
        if (childScreen == null)
            (fragments[selectedPage] as? Recycler<*>)?.let {
                it.items.clear()
                it.notifyDataSetChanged()
            }
    }

    override fun onRefresh() {
        refresh()
    }

    override fun refresh() = super<Pager>.refresh()

    /** The shown page handles back first, then this screen. */
    override fun onBackPressed(): Boolean = onPageBackPressed() || super.onBackPressed()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        onTabsApplied()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    override fun onResume() {
        super<ScreenFragment>.onResume()

        super<Pager>.onResume()

        // Apply a page selection requested before the view was ready
        if (pendingIndex > -1 || pendingPage != null)
            pager.onGlobalLayout(this) {
                if (pendingIndex > -1) {
                    setCurrentItem(pendingIndex, false)

                    pendingIndex = -1
                } else {
                    // The view is active by now, so this reaches the Pager selection instead of
                    // parking the page again.
                    select(pendingPage!!)

                    pendingPage = null
                }
            }
    }

    /**
     * Pager state is paused before the fragment itself, which is the reverse of the order used in
     * onResume.
     */
    override fun onPause() {
        super<Pager>.onPause()

        super<ScreenFragment>.onPause()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every stored page gets the app bar offset, not only the visible one, so offscreen pages
        // stay in step.
        fragments.forEach { _, f -> f.onOffsetChanged(appBarLayout, verticalOffset) }
    }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
}
