/*
 * Shows a set of page screens inside a dialog that is as wide as the screen and as tall as its
 * content. It keeps the page list, the tab titles, the icons and the content descriptions that the
 * Pager logic fills through addPage. It builds the pager from the wrap-content pager layout once
 * the dialog's view exists. Page selections made before the view is active are stored in two
 * pending fields and applied on the first layout after resume. Dialog resume runs before Pager
 * resume, and Pager pause runs before dialog pause.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.surfaceColorOfFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.setPagerBackground
import com.google.android.material.tabs.TabLayout

abstract class PagerDialogFragment : DialogScreenFragment(), Pager {

    override fun applyDialogLayout(d: Dialog) {
        // When the dialog has no window yet, no layout is set.
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    final override val type = Type.NATIVE

    /**
     * Always null, so ownerActivity below is null as well for every dialog pager.
     */
    final override val toolbarActivity: ToolbarActivity? = null

    final override val ownerActivity: ToolbarActivity? get() = toolbarActivity

    // State

    final override var selectedPage = 0

    final override var selectedExtraTab = 0

    /** The page shown first: the "first_page" argument, or the first page. */
    override val lastPageIndex: Int
        get() = arguments?.getInt(Pager.FIRST_PAGE, 0) ?: 0

    final override var isRestored = false

    final override var isUpdating = false

    final override var isPagesReady = false

    override fun restoreSelectedPage(selectedPage: Int) { }

    override fun getDialogLayoutResId() = R.layout.fragment_wrap_content_pager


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


    private val pagerView: ViewPager? by FragmentLazyView<ViewPager>(this, R.id.vp)

    /**
     * The non-null assertion throws when the view lookup yields null, so pager and pagerAdapter
     * can be used only while the fragment's view exists.
     */
    override val pager: ViewPager get() = pagerView!!

    override val pagerAdapter: PagerAdapter get() = pager.adapter!!

    // The tab layout may be absent from the layout
    override val tabLayout: TabLayout? by FragmentLazyView<TabLayout>(this, R.id.tl, true)

    override val toolbarTabLayout: TabLayout? get() = null

    override fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    final override val tabLayoutResIds = mutableListOf<Int>()

    open fun onScrollTabsBy(dX: Int) { }

    final override val fragment: Fragment get() = this

    final override val fragments = SparseArray<ScreenFragment>()

    final override val pages = mutableListOf<ScreenDescriptor>()

    override val count: Int get() = pages.size

    final override val tabTitles = mutableListOf<String>()

    final override val tabIconResIds = mutableListOf<Int>()

    final override val tabContentDescriptions = mutableListOf<String?>()

    /**
     * Null and -1 mean that nothing is pending; onResume resets each field after applying it.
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

    /**
     * Without an active view, a later call replaces an earlier one, so select(a) then select(b)
     * leaves only b pending.
     */
    final override fun select(page: ScreenDescriptor, smoothScroll: Boolean) {
        if (hasActiveView)
            super.select(page, smoothScroll)
        else // Remember the selection until the pager is available
            pendingPage = page
    }

    /**
     * The index form has its own field, so select(2) then select(5) before the view exists leaves
     * pendingIndex at 5.
     */
    override fun select(page: Int, smoothScroll: Boolean) {
        if (hasActiveView)
            super.select(page, smoothScroll)
        else // Remember the selection until the pager is available
            pendingIndex = page
    }

    fun createPagerView(savedInstanceState: Bundle?, passedFirstPage: Int = -1) {
        // The first page always comes from the arguments
        createView(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Runs before the colouring below, which reads pager from the newly created view.
        createPagerView(savedInstanceState)

        // The same surface colour goes on the root view and on the pager, so the pages and the
        // space around them share one background.
        val contentColor = surfaceColorOfFragment(this)

        view?.setBackgroundColor(contentColor)
        setPagerBackground(pager, contentColor)

        tabLayout?.elevation = 0f
    }

    override fun onRefresh() {
        refresh()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Applies the tabs again under the new configuration.
        onTabsApplied()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The pager's state is written into the same bundle after the fragment's own state.
        saveInstanceState(outState)
    }

    /**
     * The dialog's own resume runs first, then the Pager resume.
     */
    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        super<Pager>.onResume()

        // Apply a page selection requested before the view was ready
        if (pendingIndex > -1 || pendingPage != null)
            // This waits for a layout pass so the pager is measured when it moves. The index is
            // checked first, so if both a page and an index are pending, only the index is applied
            // now and pendingPage stays until a later resume.
            pager.onGlobalLayout(this) {
                if (pendingIndex > -1) {
                    setCurrentItem(pendingIndex, false)

                    pendingIndex = -1
                } else {
                    // By now the view is active, so this goes to the Pager selection rather than
                    // back into pendingPage.
                    select(pendingPage!!)

                    pendingPage = null
                }
            }
    }

    override fun onPause() {
        // This is the reverse of the order in onResume.
        super<Pager>.onPause()

        super<DialogScreenFragment>.onPause()
    }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
}
