/*
 * Declares a contract for screens that show pages in a ViewPager with a linked TabLayout; the
 * implementer supplies the backing lists and state, fills pages in rebuildPages, and handles
 * restoreSelectedPage. Each page is described by the same index in five parallel lists, which
 * addPage and notifyDataSetChanged keep aligned. createView wires the pager, adapter, selection
 * and accent colors, then calls setupPager, either at once or later through
 * setTabSelectionCondition from onResume. setupPager binds the tabs, styles them, selects the page
 * and sets isPagesReady. notifyDataSetChanged clears and rebuilds the lists and restyles the tabs,
 * while selectedPage follows onPageSelected and is saved under the companion keys.
 */
package com.dorderio.core.base

import com.dorderio.core.util.whenLaidOut
import com.google.android.material.appbar.AppBarLayout
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenPagerAdapter
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.isActive
import com.dorderio.core.util.isSameRgb
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.sanitizeTitle
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withAlpha
import com.dorderio.core.view.LimitedViewPager
import com.google.android.material.tabs.TabLayout
import com.dorderio.businesscards.R
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Extends OnPageChangeListener so that createView can register the pager itself as the listener.
 */
interface Pager : ViewPager.OnPageChangeListener {
    /**
     * Index i of pages, tabTitles, tabIconResIds, tabLayoutResIds and tabContentDescriptions
     * describes the same tab, so every insertion or removal must touch all five lists.
     */
    val pages: MutableList<ScreenDescriptor>
    val tabTitles: MutableList<String>
    val tabIconResIds: MutableList<Int>
    val tabLayoutResIds: MutableList<Int>
    val tabContentDescriptions: MutableList<String?>
    /**
     * Fragments are keyed by page position; notifyDataSetChanged clears them, and
     * onPageBackPressed and refresh read them.
     */
    val fragments: SparseArray<ScreenFragment>

    val pager: ViewPager
    /**
     * The getter fails on a null adapter, so it is only usable after createView has assigned one.
     */
    val pagerAdapter: PagerAdapter
        get() = pager.adapter!!

    val tabLayout: TabLayout?

    val toolbarTabLayout: TabLayout?
        get() = null

    val fragment: Fragment?

    val ownerActivity: ToolbarActivity?

    val count: Int
        get() = pages.size

    /**
     * A negative value on entry to createView is replaced by lastPageIndex.
     */
    var selectedPage: Int

    /**
     * Holds the selected position of toolbarTabLayout; onPause stores it and onResume selects it
     * again.
     */
    var selectedExtraTab: Int

    val lastPageIndex: Int

    var isRestored: Boolean

    /**
     * True only while notifyDataSetChanged is rebuilding.
     */
    var isUpdating: Boolean

    /**
     * Set at the end of setupPager; while it is false, setTabSelectionCondition may still run the
     * setup.
     */
    var isPagesReady: Boolean

    /**
     * Once true it stays true, because createView only tests the tab elevation while it is false.
     */
    var canElevateTabs: Boolean

    /**
     * The pager is attached (a fragment pager: added to its activity). Named apart from Fragment.isAdded, which is
     * final, so fragment pagers answer with it instead of overriding it.
     */
    val isPagerAdded: Boolean
        get() = false

    /** True to set custom tab views directly instead of inflating them asynchronously. */
    val isTabLayoutSynchronous: Boolean
        get() = false

    val offscreenPageLimit: Int
        get() = 1

    /** Fills the pages once just to count them if nothing was added yet. */
    val isFixedTabMode: Boolean
        get() {
            // The pages are built only to count them and are then cleared, so a later setupPager
            // or notifyDataSetChanged still starts from empty lists. The fragments array is left
            // as it is.
            var pageCount = count
            if (pageCount == 0 && fragment != null && !isPagerAdded) {
                rebuildPages()
                pageCount = count
                pages.clear()
                tabTitles.clear()
                tabIconResIds.clear()
                tabLayoutResIds.clear()
                tabContentDescriptions.clear()
            }
            // Strictly less than: with maxPageCount 5, four pages give fixed tabs and five pages
            // give scrollable tabs.
            return pageCount < maxPageCount
        }

    /** How many tabs fit on the screen. */
    val maxPageCount: Int
        get() = if (getBoolRes(R.bool.is_large_tablet)) {
            // The wide-screen flag comes from the fragment's activity, or from ownerActivity when
            // there is no fragment; null counts as not wide.
            if ((fragment?.toolbarActivity ?: ownerActivity)?.isWideScreen == true) 9 else 6
        } else if (getBoolRes(R.bool.is_tablet)) {
            if ((fragment?.toolbarActivity ?: ownerActivity)?.isWideScreen == true) 7 else 5
        } else if (configuration.smallestScreenWidthDp <= 240) {
            4
        } else {
            5
        }

    /** Taller when any tab has both an icon and a title, or a custom layout. */
    val tabLayoutHeight: Int
        get() {
            val height = getDimenRes(R.dimen.tab_layout_height)
            // Walks the indices of tabIconResIds and reads tabTitles at the same index, so it
            // relies on the lists being parallel. A base height of 48 becomes 72 through integer
            // math.
            return if ((0 until tabIconResIds.size).any {
                    tabIconResIds[it] > 0 && tabTitles[it].isNotEmpty() ||
                        it < tabLayoutResIds.size && tabLayoutResIds[it] > 0
                }
            ) height * 3 / 2 else height
        }

    fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    fun createView(savedInstanceState: Bundle?, passedFirstPage: Int = -1) {
        // Any saved bundle, even an empty one, marks the pager as restored.
        isRestored = savedInstanceState != null

        // Applied before the adapter is set, so the first pages are created with this limit.
        pager.offscreenPageLimit = offscreenPageLimit
        pager.addOnPageChangeListener(this)

        // Mirrors the pager for right-to-left layouts; setupPager and applyTabStyles also force
        // the tab strip to scroll in that case.
        if (isRtl)
            pager.rotationY = 180f

        if (pager.adapter == null)
            pager.adapter = createAdapter()

        // A saved position takes precedence over passedFirstPage, and the default of -1 falls
        // through to lastPageIndex below.
        selectedPage = savedInstanceState?.getInt(SELECTED_PAGE) ?: passedFirstPage
        if (savedInstanceState != null)
            selectedExtraTab = savedInstanceState.getInt(SELECTED_EXTRA_TAB)

        if (selectedPage < 0)
            selectedPage = lastPageIndex
        else
            restoreSelectedPage(selectedPage)

        // Records whether the tab layout was elevated at creation, which decides whether
        // elevateTabs has any effect.
        if (!canElevateTabs)
            canElevateTabs = (tabLayout?.elevation ?: 0f) > 0f

        val origAccent = pager.context.originalAccentColor
        val accent = pager.accentColor

        // Tab colors are only touched when the current accent differs from the original one.
        if (accent != origAccent)
            tabLayout?.let { layout ->
                val list = toolbarTabLayout?.let { listOf(layout, it) } ?: listOf(layout)

                list.forEach {
                    val origOnAccent = it.context.originalColorOnAccent
                    val onAccentLegible = it.colorOnAccent
                    // The text color for the selected state, or 0 when the tab layout has no color
                    // list.
                    val currentColor = it.tabTextColors?.getColorForState(intArrayOf(android.R.attr.state_selected), 0)

                    when {
                        // A selected color that matched the original accent takes the new accent
                        // but keeps its alpha; `ushr 24 and 0xFF` takes the top byte, so
                        // 0x80FF0000 keeps an alpha of 0x80.
                        origAccent isSameRgb currentColor -> it.setTabTextColors(
                            it.tabTextColors!!.defaultColor,
                            accent.withAlpha(currentColor!! ushr 24 and 0xFF)
                        )
                        // Otherwise, a selected color that matched the original on-accent color
                        // takes the new on-accent color, only when that color changed.
                        onAccentLegible != origOnAccent && origOnAccent isSameRgb currentColor -> it.setTabTextColors(
                            it.tabTextColors!!.defaultColor,
                            onAccentLegible.withAlpha(currentColor!! ushr 24 and 0xFF)
                        )
                    }

                    // The indicator takes the accent color whichever branch matched, including
                    // when neither did.
                    it.setSelectedTabIndicatorColor(accent)
                }
            }

        // A pager that is not added sets up at once. An added one does so only when its pages are
        // ready; otherwise it waits for setTabSelectionCondition.
        if (!isPagerAdded || isPagesReady)
            setupPager()
    }

    fun indexOfPage(page: ScreenDescriptor): Int = pages.indexOf(page)

    /**
     * Returns null instead of throwing for -1 or any position past the end.
     */
    fun pageAt(position: Int): ScreenDescriptor? = if (-1 < position && position < count) pages[position] else null

    /** Adds a new page to the end of the list by default, or before/at the given position. */
    fun addPage(
        page: ScreenDescriptor,
        title: String = "",
        @DrawableRes iconId: Int = 0,
        @LayoutRes layoutId: Int = 0,
        contentDescription: String? = null,
        position: Int = -1
    ) {
        // A negative position appends; any other position inserts at that index in all five lists,
        // and a position greater than the size makes add throw.
        with(pages) { if (position < 0) add(page) else add(position, page) }
        // Titles are stored after sanitizing, so tabTitles can differ from the argument.
        with(tabTitles) { val s = title.sanitizeTitle; if (position < 0) add(s) else add(position, s) }
        with(tabIconResIds) { val i = iconId; if (position < 0) add(i) else add(position, i) }
        with(tabLayoutResIds) { val i = layoutId; if (position < 0) add(i) else add(position, i) }
        with(tabContentDescriptions) { if (position < 0) add(contentDescription) else add(position, contentDescription) }
    }

    /** Adds a new page by a title resourceId to the end of the list by default, or before/at the given position. */
    fun addPage(
        page: ScreenDescriptor,
        @StringRes titleId: Int,
        @DrawableRes iconId: Int = 0,
        @LayoutRes layoutId: Int = 0,
        contentDescription: String? = null,
        position: Int = -1
    ) = addPage(page, if (titleId != 0) getStringRes(titleId) else "", iconId, layoutId, contentDescription, position)

    /** Lets the selected page handle back; true when it did. */
    fun onPageBackPressed(): Boolean = fragments[selectedPage]?.onBackPressed() ?: false

    /**
     * Captures the selection before notifyDataSetChanged can reset it.
     */
    private fun setupPager() {
        var realSelectedPage = selectedPage
        val isEmpty = count == 0
        // When true, the selection reset by the rebuild below replaces the captured one.
        val syncSelectedPage = !isTabLayoutSynchronous && isPagerAdded

        // Builds the pages now if none exist. The reset argument is syncSelectedPage, so the
        // selection is kept unless it will be resynced.
        if (isEmpty)
            notifyDataSetChanged(false, syncSelectedPage)

        if (syncSelectedPage)
            realSelectedPage = selectedPage

        // Clamps into range; with three pages, 7 becomes 2, and with no pages it becomes 0.
        if (selectedPage >= count)
            selectedPage = max(0, count - 1)

        tabLayout?.setupWithViewPager(pager)

        // Only a LimitedViewPager gets tab click listeners that mark the next selection as not
        // coming from a swipe.
        if (tabLayout != null && pager is LimitedViewPager) {
            val layout = tabLayout!!
            (0 until layout.tabCount).forEach { i ->
                tabLayout?.getTabAt(i)?.view?.setOnClickListener { onTabClicked(it) }
            }
        }

        applyTabStyles()

        // With no pages there are no tabs, so the mode and height update is skipped.
        if (!isEmpty)
            onTabsApplied()

        if (count > 0) {
            // Called directly so that the tab icons are tinted for the restored page; e.g. a
            // captured 7 with three pages selects 2.
            onPageSelected(realSelectedPage.coerceAtMost(max(0, count - 1)))

            // Scrollable tabs past the middle of a screen, e.g. position 2 or more when
            // maxPageCount is 5 (5 / 2 = 2), or any right-to-left layout, are scrolled into view
            // after a delay.
            if ((!isFixedTabMode && realSelectedPage >= maxPageCount / 2) || isRtl)
                runDelayed(100L) { scrollTabToCurrentPage() }
        }

        isPagesReady = true
    }

    private fun onTabClicked(view: View) {
        // `!= false` also passes when there is no fragment.
        if (fragment?.hasActiveView() != false)
            (pager as? LimitedViewPager)?.lastSelectionFromSwipe = false
    }

    private fun scrollTabToCurrentPage() {
        tabLayout?.setScrollPosition(selectedPage, 0f, false)
    }

    private fun applyTabStyles() {
        // Does nothing until setupWithViewPager has created the tabs.
        if ((tabLayout?.tabCount ?: 0) > 0) {
            // Read once, so that custom views inflated later get the same text colors as the
            // built-in tabs.
            val tabTextColors = tabLayout!!.tabTextColors

            tabContentDescriptions.forEachIndexed { i, description ->
                tabLayout?.getTabAt(i)?.setContentDescription(description)
            }

            val activity = fragment?.activity ?: ownerActivity

            // Tints each icon as active or inactive; onPageSelected swaps these tints later.
            tabIconResIds.forEachIndexed { i, iconId ->
                if (iconId != 0)
                    tabLayout?.getTabAt(i)?.let { tab ->
                        val drawable = drawableRes(activity, iconId)
                        drawable.setColorFilter(
                            if (i == selectedPage) activeTabColor(activity) else inactiveTabColor(activity),
                            PorterDuff.Mode.SRC_IN
                        )
                        tab.setIcon(drawable)
                    }
            }

            // The counter is shared between this loop and the inflation callbacks, and the lock
            // guards every change to it.
            val lock = Any()
            var pendingInflations = 0
            var visibilityBeforeHiding: Int? = null

            if (fragment?.hasActiveView() != false)
                tabLayoutResIds.forEachIndexed { i, layoutId ->
                    if (layoutId != 0)
                        try {
                            // Counted before the inflation starts, so that a callback finishing
                            // early cannot bring the count to zero while more inflations are
                            // queued.
                            synchronized(lock) { pendingInflations++ }

                            val tab = tabLayout?.getTabAt(i)

                            // Runs for each inflated view. It copies the view's text1 color,
                            // content description and text to the tab, then counts down and
                            // finishes the tab layout after the last view.
                            val onInflated: Pager.(View) -> Unit = { view ->
                                val text = view.findViewById<View>(android.R.id.text1) as? TextView
                                text?.setTextColor(tabTextColors)

                                if (tab?.customView == null) {
                                    // A failure here is logged at level 6 and the view is still
                                    // attached.
                                    if (tab != null)
                                        try {
                                            tab.setContentDescription(tabContentDescriptions.getOrNull(i))
                                        } catch (t: Throwable) {
                                            // Cancellation is rethrown so that a cancelled
                                            // coroutine keeps unwinding; other errors are only
                                            // logged.
                                            if (t is CancellationException)
                                                throw t
                                            logThrowable(6, t)
                                        }

                                    if (text != null && tab != null)
                                        try {
                                            tab.setText(text.text)
                                        } catch (t: Throwable) {
                                            if (t is CancellationException)
                                                throw t
                                            logThrowable(6, t)
                                        }

                                    // A tab that already has a custom view keeps it, and the new
                                    // view is dropped.
                                    tab?.setCustomView(view)
                                }

                                val remaining = synchronized(lock) { --pendingInflations }

                                if (remaining == 0) {
                                    // The last custom view is in: the tab layout, hidden meanwhile, shows as the screen
                                    // says (a rebuild after the tabs were applied hid it again).
                                    if (visibilityBeforeHiding != null && tabLayout?.visibility == View.INVISIBLE)
                                        // Restores the visibility saved below only if the layout
                                        // is still invisible from that hiding.
                                        tabLayout?.visibility = visibilityBeforeHiding!!
                                    onTabsApplied()
                                    tabLayout?.whenLaidOut {
                                        // Uses the same scroll condition as setupPager, but waits
                                        // for layout instead of a fixed delay.
                                        if ((!isFixedTabMode && selectedPage >= maxPageCount / 2) || isRtl)
                                            tabLayout?.setScrollPosition(selectedPage, 0f, false)
                                    }
                                }
                            }

                            // The synchronous path calls onInflated before this loop ends. A
                            // missing custom view or parent undoes the count.
                            if (isTabLayoutSynchronous) {
                                tab?.setCustomView(layoutId)?.customView?.let { customView ->
                                    (customView.parent as? ViewGroup)?.let {
                                        onTabCustomViewInflated(i, customView, it, onInflated)
                                    }
                                } ?: synchronized(lock) { pendingInflations-- }
                            } else {
                                val tabView = tab?.view as? ViewGroup
                                if (tab != null && tabView != null)
                                    // AsyncLayoutInflater inflates in the background and calls
                                    // back on the main thread, so these callbacks run after this
                                    // function has returned.
                                    AsyncLayoutInflater(tabView.context).inflate(layoutId, tabView) { view, _, parent ->
                                        onTabCustomViewInflated(i, view, parent as ViewGroup, onInflated)
                                    }
                                else
                                    synchronized(lock) { pendingInflations-- }
                            }
                        } catch (t: Throwable) {
                            // Covers failures in starting an inflation, counted or not.
                            if (t is CancellationException)
                                throw t
                            logThrowable(6, t)
                        }
                }

            // Hidden while custom tab views are still being inflated
            if (pendingInflations > 0) {
                // Only asynchronous inflations are still pending here, because synchronous ones
                // have already counted down. The visibility is saved for the last callback to
                // restore.
                visibilityBeforeHiding = tabLayout?.visibility
                tabLayout?.visibility = View.INVISIBLE
            }
        }
    }

    /** The tab layout mode: fixed when [isFixedTabMode], scrollable otherwise. */
    fun tabMode(): Int = if (isFixedTabMode) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE

    fun onTabsApplied() {
        // Reapplied after every tab change because the page count decides fixed or scrollable
        // mode.
        tabLayout?.tabMode = tabMode()
        tabLayout?.layoutParams?.height = tabLayoutHeight

        // A height of exactly 1 pixel hides the selection indicator.
        if (tabLayout?.layoutParams?.height == 1)
            tabLayout?.setSelectedTabIndicatorHeight(0)
    }

    fun setTabSelectionCondition(condition: () -> Boolean) {
        // Acts only for an added pager whose pages are not yet ready; the condition is evaluated
        // immediately, and setupPager runs after the pager is laid out plus a short delay.
        if (!isPagesReady && isPagerAdded && condition())
            pager.onLaidOut(fragment) {
                runDelayed(10L) { setupPager() }
            }
    }

    /**
     * @param ignoreSavedState True to set a new adapter instead of notifying the current one.
     * @param resetSelectedPage True to reset the selected page to [lastPageIndex].
     */
    @CallSuper
    fun notifyDataSetChanged(ignoreSavedState: Boolean = false, resetSelectedPage: Boolean = true) {
        // Clears all five lists and the fragments first, so rebuildPages always starts from empty.
        isUpdating = true
        fragments.clear()
        pages.clear()
        tabTitles.clear()
        tabIconResIds.clear()
        tabLayoutResIds.clear()
        tabContentDescriptions.clear()

        // With a detached fragment view the lists stay empty and the adapter is not notified.
        if (fragment?.hasActiveView() != false) {
            // Reset before rebuildPages so that it sees the new value, and again afterwards
            // because lastPageIndex may depend on the pages just added.
            if (resetSelectedPage)
                selectedPage = lastPageIndex

            rebuildPages()

            if (resetSelectedPage)
                selectedPage = lastPageIndex

            // With three pages and selection 5, a kept selection becomes 2 and a reset one becomes
            // 0.
            if (selectedPage >= count)
                selectedPage = if (resetSelectedPage.not() && count != 0) count - 1 else 0

            val selectedPageOnEntry = selectedPage

            // A new adapter drops the old adapter's saved fragment state; notifying keeps it.
            if (ignoreSavedState)
                pager.adapter = createAdapter()
            else
                pagerAdapter.notifyDataSetChanged()

            applyTabStyles()
            // Jumps without animation, with the same clamping as above.
            pager.setCurrentItem(if (selectedPageOnEntry < count) {
                selectedPageOnEntry
            } else {
                if (resetSelectedPage.not() && count != 0) count - 1 else 0
            }, false)
            onTabsApplied()
        }

        isUpdating = false
    }

    /**
     * Adds the pages, e.g. through [addPage].
     */
    fun rebuildPages()

    /**
     * With no pages yet, the value is only stored for setupPager to use; otherwise the move is
     * deferred through runDelayed.
     */
    fun select(page: Int, smoothScroll: Boolean = true) {
        if (count == 0)
            selectedPage = page
        else
            runDelayed { setCurrentPage(page, smoothScroll) }
    }

    fun setCurrentPage(position: Int, smoothScroll: Boolean = true) {
        // Pagers without a fragment, and fragments whose view is active, may move.
        if (fragment?.hasActiveView() != false)
            pager.setCurrentItem(position, smoothScroll)
    }

    fun select(page: ScreenDescriptor, smoothScroll: Boolean = true) {
        val i = indexOfPage(page)

        // Unknown pages and the page already selected are ignored.
        if (i > -1 && i != selectedPage)
            select(i, smoothScroll)
    }

    /**
     * Hook with an empty default, called with each created page fragment.
     */
    fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) {}

    fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {}

    /**
     * The default runs the callback at once; an override that never calls it leaves the tab layout
     * hidden.
     */
    fun onTabCustomViewInflated(position: Int, view: View, tabView: View, callback: Pager.(View) -> Unit) {
        callback(view)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Repaints only icons, on the old and new tabs; tabs without icons are skipped through the
     * null-safe calls.
     */
    override fun onPageSelected(position: Int) {
        if (position != selectedPage) {
            val activity = fragment?.activity ?: ownerActivity
            tabLayout?.getTabAt(selectedPage)?.icon?.setColorFilter(inactiveTabColor(activity), PorterDuff.Mode.SRC_IN)
            tabLayout?.getTabAt(position)?.icon?.setColorFilter(activeTabColor(activity), PorterDuff.Mode.SRC_IN)
            selectedPage = position
        }
    }

    fun onPause() {
        // Stores the toolbar tab position so that onResume can select it again; 0 when there is no
        // toolbar tab layout.
        selectedExtraTab = toolbarTabLayout?.selectedTabPosition ?: 0
    }

    fun onResume() {
        // Allows the deferred setup when the parent host's offscreen limit, defaulting to 1, is
        // above zero.
        setTabSelectionCondition { ((fragment as? ScreenFragment)?.parentHost?.offscreenPageLimit ?: 1) > 0 }

        // Selects the stored toolbar tab only if that tab still exists.
        if ((toolbarTabLayout?.tabCount ?: 0) > selectedExtraTab)
            toolbarTabLayout?.let { it.selectTab(it.getTabAt(selectedExtraTab)) }
    }

    fun saveInstanceState(outState: Bundle) {
        // Uses the keys that createView reads back.
        outState.putInt(SELECTED_PAGE, selectedPage)
        outState.putInt(SELECTED_EXTRA_TAB, toolbarTabLayout?.selectedTabPosition ?: 0)
    }

    /**
     * Refreshes only the page fragments that exist, are subscribed and are active.
     */
    fun refresh() {
        (0 until count).map { fragments[it] }
            .filter { it != null && it.isSubscribed && it.isActive }
            .forEach { it!!.refresh() }
    }

    fun onRefresh() {
        refresh()
    }

    /**
     * Returns whether a move was requested; the move itself happens later through select.
     */
    fun previous(): Boolean = if (selectedPage > 0) {
        select(selectedPage - 1, true)
        true
    } else false

    fun next(): Boolean = if (selectedPage < count - 1) {
        select(selectedPage + 1, true)
        true
    } else false

    /**
     * Returns false without change when the tabs were not elevated at creation; otherwise both tab
     * layouts get the toolbar elevation or 0.
     */
    fun elevateTabs(shown: Boolean): Boolean = if (canElevateTabs) {
        tabLayout?.elevation = if (shown) toolbarElevation else 0f
        toolbarTabLayout?.elevation = if (shown) toolbarElevation else 0f
        true
    } else false

    /**
     * Called from createView with a non-negative selected page.
     */
    fun restoreSelectedPage(selectedPage: Int)

    open fun scrollTabsBy(dY: Int) {}

    /**
     * Lifts or lowers the app bar the tabs sit in. Returns false when the tabs are not in an app
     * bar, so the caller can lift another one.
     */
    fun liftAppBar(lifted: Boolean): Boolean {
        // Checks only the direct parent of the tab layout.
        val appBar = tabLayout?.parent as? AppBarLayout ?: return false
        appBar.setLifted(lifted)
        return true
    }

    companion object {
        /**
         * Bundle keys; SELECTED_PAGE and SELECTED_EXTRA_TAB are written by saveInstanceState and
         * read by createView.
         */
        const val FIRST_PAGE = "first_page"
        const val SELECTED_PAGE = "selected_page"
        const val SELECTED_EXTRA_TAB = "selected_extra_tab"
        const val PAGE = "page"
        const val PAGE_TITLE = "page_title"
        const val REQUEST_WINDOWS_INSETS = "request_windows_insets"
    }
}
