package com.dorderio.core.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.util.SparseArray
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.businesscards.R
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenPagerAdapter
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

abstract class PagerActivity : ToolbarActivity(), Pager {
    override val fragment: Fragment? = null
    override var lastPageIndex = 0
    override var selectedPage = 0
    var tabCountLimit = 0
    final override var isTabLayoutSynchronous = false
    var hasPendingSelection = false
    var isInitializing = false
    final override var canElevateTabs = false
    final override var selectedExtraTab = 0
    final override var isRestored = false
    final override var isUpdating = false
    final override var isPagesReady = false

    override fun restoreSelectedPage(selectedPage: Int) {}

    override val pager: ViewPager by bind<ViewPager>(R.id.vp)
    override val tabLayout: TabLayout? by bindOptional<TabLayout>(R.id.tl)

    final override val fragments = SparseArray<ScreenFragment>()
    final override val pages: MutableList<ScreenDescriptor> = ArrayList()
    final override val tabTitles: MutableList<String> = ArrayList()
    final override val tabIconResIds: MutableList<Int> = ArrayList()
    final override val tabLayoutResIds: MutableList<Int> = ArrayList()
    final override val tabContentDescriptions: MutableList<String?> = ArrayList()

    /**
     * Throws if read before the adapter is attached to the pager.
     */
    override val pagerAdapter: PagerAdapter get() = pager.adapter!!

    fun getPage(position: Int): ScreenDescriptor? =
        pageAt(position)

    final override fun indexOfPage(page: ScreenDescriptor): Int =
        super.indexOfPage(page)

    override val ownerActivity: ToolbarActivity get() = this

    override fun next() = super.next()

    override fun previous() = super.previous()

    /** The selected page handles back first. */
    override fun handleBackPressed(): Boolean = onPageBackPressed() || super.handleBackPressed()

    open fun canAddPage() = false

    open fun hasToolbarTabs() = false

    override val offscreenPageLimit: Int get() = 1

    /**
     * A subclass's own [layoutId] (property or function) comes first. Without addable pages the plain pager layout
     * is used; fixed or scrolling tab layouts are chosen only when pages can be added.
     */
    override val layoutResId: Int
        get() = (layoutId.takeIf { it != 0 } ?: layoutId()).takeIf { it != 0 } ?: if (!canAddPage()) R.layout.activity_pager
        else if (isFixedTabMode) R.layout.activity_tab_pager_fixed
        else R.layout.activity_tab_pager

    override val count: Int get() = pages.size

    /** Adds the pages, e.g. through [addPage]; the hook some activities fill instead of [rebuildPages]. */
    open fun fillPager() = createPages()

    /** Adds the pages; what [fillPager] does unless overridden. */
    open fun createPages() = Unit

    override fun rebuildPages() = fillPager()

    /** The number of pages, for callers that ask for it as a function. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("pageCount")
    fun getCount(): Int = count

    /** Index of the page that is shown. */
    val selectedPosition: Int
        get() = selectedPage

    /** Index of the page that is shown; the same as [selectedPosition]. */
    val currentPosition: Int
        get() = selectedPage

    /** The page screens created so far, by page index. */
    val pageFragments: SparseArray<ScreenFragment>
        get() = fragments

    /**
     * Builds the pages again from [rebuildPages] with a new adapter, e.g. after the flow that
     * decides them changed; [resetSelectedPage] selects [lastPageIndex] afterwards.
     */
    fun reloadPages(resetSelectedPage: Boolean = true) = notifyDataSetChanged(true, resetSelectedPage)

    fun selectPage(page: ScreenDescriptor, smoothScroll: Boolean) =
        select(page, smoothScroll)

    override fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    override fun scrollTabsBy(i: Int) {}

    final override fun addPage(page: ScreenDescriptor, title: String, iconId: Int, layoutId: Int, contentDescription: String?, position: Int) {
        super.addPage(page, title, iconId, layoutId, contentDescription, position)
    }

    /** Adds a page titled by [titleId]; [key] is the tab's content description, which tests find it by. */
    fun addPageByTitleRes(page: ScreenDescriptor, titleId: Int, iconId: Int = 0, layoutId: Int = 0, key: String? = null, position: Int = -1) {
        addPage(page, titleId, iconId, layoutId, key, position)
    }

    fun addPage(page: ScreenDescriptor, @StringRes titleId: Int, key: String?) = addPageByTitleRes(page, titleId, key = key)

    /** Adds a page titled [title]; [key] is the tab's content description. */
    fun addPageWithTitle(page: ScreenDescriptor, title: String, key: String? = null) =
        addPage(page, title, contentDescription = key)

    @CallSuper
    open fun onDataSetChanged(elevateTabs: Boolean, showTabs: Boolean) {
        elevateTabs(elevateTabs)
        setShowTabs(showTabs)
    }

    open fun setShowTabs(show: Boolean) {
        tabLayout?.visibility = if (show && shouldShowTabs()) View.VISIBLE else View.GONE
    }

    /** Whether the tabs may be shown at all; false keeps them hidden. */
    open fun shouldShowTabs(): Boolean = showsTabs()

    open fun showsTabs(): Boolean = usesTabs

    /** Whether this pager has tabs. */
    open val usesTabs: Boolean
        get() = true

    /**
     * Tab layout is rebuilt after a configuration change because tab sizing can depend on screen
     * width.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onTabsApplied()
    }

    open fun setupPager() {
        refresh()
    }

    /**
     * The passed first page is ignored; a missing "first_page" extra gives -1 to the shared setup.
     */
    final override fun createView(savedInstanceState: Bundle?, passedFirstPage: Int) {
        // The first page is always taken from the launching intent
        super.createView(savedInstanceState, intent.getIntExtra("first_page", -1))
    }

    @CallSuper override fun onCreateView(savedInstanceState: Bundle?) {
        // Tabs sit flat when pages can be added; elevation is set before the view is built.
        if (canAddPage())
            tabLayout?.elevation = 0f

        createView(savedInstanceState)
    }

    override fun onResume() {
        super<ToolbarActivity>.onResume()
        super<Pager>.onResume()
    }

    open fun selectIndex(position: Int, smoothScroll: Boolean) =
        select(position, smoothScroll)

    /**
     * Tabs are paused before the superclass pauses, so they stop while the activity is still fully
     * resumed.
     */
    override fun onPause() {
        super<Pager>.onPause()
        super<ToolbarActivity>.onPause()
    }

    /**
     * Pager state is written after the superclass has filled the bundle, so it is added on top of
     * the base state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Also registers while the current page is visible, not only when the superclass asks to.
     */
    override val isRegistering get() = super.isRegistering || fragments[selectedPage]?.isUserVisible == true

    override fun refresh() {
        super.refresh()
    }

    override val toolbarTabLayout: TabLayout? get() = null

    /**
     * The items of the selected page's list are cleared once the fragment is shown.
     */
    open fun onShowFragment() {
        (fragments[selectedPage] as? Recycler<*>)?.let {
            it.items.clear()
            it.notifyDataSetChanged()
        }
    }

    /**
     * Back is claimed when the selected page can still scroll up, so it can be consumed before
     * leaving the screen.
     */
    open fun canHandleBack() = fragments[selectedPage]?.canScrollUp() == true

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every live page fragment gets the app bar offset, not only the selected one, so hidden
        // pages stay in step.
        for (i in 0 until fragments.size())
            fragments.valueAt(i).onOffsetChanged(appBarLayout, verticalOffset)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Not interested
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Not implemented
    }
}
