/*
 * Hosts the brand kit pages in a pager and switches them between workspace assets and the user's
 * own assets through two toolbar tabs. An optional colon-separated "argAction" argument, or a
 * later bus event, decides which page opens first and which action gets forwarded to it. onCreate
 * parses that command into pending flags, lastPageIndex turns the flags into a page index, and
 * onPageFragmentBound copies the arguments into each page. Only the page meant to receive the
 * action keeps "argAction". Every change of context goes through setBrandKitContext, which also
 * saves the workspace-or-user choice.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.MenuItem
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.handleBrandingGuidelineEvent
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.isImagesFirst
import com.dorderio.app.utilities.logosEnabled
import com.dorderio.app.utilities.saveCompanyAssetsSelected
import com.dorderio.app.utilities.skipsLogoAction
import com.dorderio.app.utilities.test.DynamicTestKey
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.businesscards.R
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.isWideScreen
import com.dorderio.core.base.primaryColorOfFragment
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.constantCase
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.readable
import com.dorderio.core.util.toolbarActivity
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.CancellationException

class BrandAssets : PagerScreenFragment(), Searchable {

    override val screen = Screen.BRAND_ASSETS
    override fun getSearchDelay(): Long = 200L

    private val tabLayoutLazy = FragmentLazyView<TabLayout?>(this, R.id.tlContext, true)

    var searchQuery: String = ""

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    private var _pendingAiWrite: Boolean = false
    private var _pendingAiImage: Boolean = false
    private var _pendingAiDefault: Boolean = false

    private var hasActionArgs = false
    private var videoType: VideoPart.Type? = null
    private var extraAction: String? = null

    /**
     * Users with "assets_view" start from forUserCurrently; everyone else starts in
     * MANAGE_USER_ASSETS.
     */
    private var brandKitContext = if (hasPermission("assets_view")) BrandKitContext.forUserCurrently else BrandKitContext.MANAGE_USER_ASSETS

    /**
     * The only path that changes the context, so the saved workspace selection always matches the
     * field.
     */
    private fun setBrandKitContext(value: BrandKitContext) {
        brandKitContext = value

        saveCompanyAssetsSelected(brandKitContext.isCompany)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores what saveState wrote in onSaveInstanceState into the arguments before they are
        // read below.
        arguments.restoreState(savedInstanceState)

        arguments?.let {
            if (it.containsKey("argAction")) {
                // For example, "a:add:true" splits into three parts: the last part picks the
                // workspace context and the second part becomes the action.
                val command = it.getString("argAction")?.split(':')

                if (command?.first() == "cmdTryAiWrite") {
                    _pendingAiWrite = true

                    // The AI commands fall back to the user's own assets when the workspace side
                    // is active but "assets_manage" is not granted.
                    if (brandKitContext.isCompany && !hasPermission("assets_manage"))
                        setBrandKitContext(brandKitContext.forCompany(false))
                } else if (command?.first() == "cmdTryAiImage") {
                    _pendingAiImage = true

                    if (brandKitContext.isCompany && !hasPermission("assets_manage"))
                        setBrandKitContext(brandKitContext.forCompany(false))
                } else if (command?.first() == "") {
                    _pendingAiDefault = true

                    if (brandKitContext.isCompany && !hasPermission("assets_manage"))
                        setBrandKitContext(brandKitContext.forCompany(false))
                } else if (!command.isNullOrEmpty()) {
                    // Any other command is a video command. A last part of "true" selects the
                    // workspace side, and a single-part command such as "true" sets only the
                    // context.
                    setBrandKitContext(brandKitContext.forCompany(command.last() == "true"))
                    hasActionArgs = true

                    if (command.size > 1) {
                        val action = command[1].constantCase

                        // ADD and ADD_EXTRA are passed to the videos page as strings. Any other
                        // action must name a VideoPart.Type, and an unknown name is only logged,
                        // leaving videoType null.
                        if (action == "ADD" || action == "ADD_EXTRA") {
                            extraAction = action
                        } else {
                            try {
                                videoType = VideoPart.Type.valueOf(action)
                            } catch (e: Throwable) {
                                if (e is CancellationException) throw e
                                logThrowable(6, e)
                            }
                        }
                    }
                }
            }
        }

        // This runs after the command parsing, so an explicit context ordinal overrides the
        // context the command chose. An ordinal outside BrandKitContext.values() throws.
        if (arguments?.containsKey("argBrandKitContext") == true)
            setBrandKitContext(BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")])
    }

    /**
     * The indices follow the page order in rebuildPages: texts 1, images 2, then logos 3 when that
     * page exists. Videos are at 5 with logos and at 4 without them. For the remaining AI case,
     * index 3 is the logos page, or the elements page when logos are absent.
     */
    override val lastPageIndex: Int get() =
        if (hasActionArgs) {
            if (logosEnabled() || isCompanyUser())
                5
            else
                4
        } else if (_pendingAiDefault) {
            3
        } else if (_pendingAiWrite) {
            1
        } else if (_pendingAiImage || isImagesFirst()) {
            2
        } else {
            super.lastPageIndex
        }

    /**
     * putAll also copies "argAction" into every page, so each branch below either replaces it or
     * removes it. Removing it from this fragment's arguments lets only the first matching page
     * bound receive the action.
     */
    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        arguments?.let { arguments ->
            pageFragment.ensureArguments().putAll(arguments)

            if (page == Screen.BRAND_KIT_VIDEOS && hasActionArgs) {
                videoType?.let {
                    // The video type is passed as an Int ordinal, while extra actions are passed
                    // as strings under the same key.
                    pageFragment.ensureArguments().putInt("argAction", it.ordinal)
                } ?: extraAction?.let {
                pageFragment.ensureArguments().putString("argAction", it)
                } ?: pageFragment.ensureArguments().remove("argAction")

                arguments.remove("argAction")
            } else if ((page == Screen.BRAND_KIT_LOGOS || page == Screen.BRAND_KIT_ICONS) && _pendingAiDefault && !skipsLogoAction() ) {
                pageFragment.ensureArguments().putString("argAction", arguments.getString("argAction"))
                arguments.remove("argAction")
            } else if (page == Screen.BRAND_KIT_IMAGES && _pendingAiImage) {
                pageFragment.ensureArguments().putString("argAction", arguments.getString("argAction"))
                arguments.remove("argAction")
            } else if (page == Screen.BRAND_KIT_TEXTS && _pendingAiWrite) {
                pageFragment.ensureArguments().putString("argAction", arguments.getString("argAction"))
                arguments.remove("argAction")
            } else {
                pageFragment.ensureArguments().remove("argAction")
            }

            // Pages always receive a concrete context: manager contexts pass through unchanged,
            // and any other context maps to the managing context for its side.
            pageFragment.ensureArguments().putInt("argBrandKitContext", (if (brandKitContext.isManager)
                    brandKitContext
                else if (brandKitContext.isCompany)
                    BrandKitContext.MANAGE_COMPANY_ASSETS
                else
                    BrandKitContext.MANAGE_USER_ASSETS)
                        .ordinal
            )

            pageFragment.ensureArguments().putString("search_query", query)
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Hides the host activity's tabs so only this screen's workspace/user tabs show.
        setShowTabs(false)

        if (brandKitContext.usesPrimaryColor())
            tabLayout?.setSelectedTabIndicatorColor(primaryColorOfFragment)
        val showCompanyAssets = brandKitContext.isCompany

        // Tab 0 is the workspace tab and tab 1 is the user tab; the cmdAddVideo handler relies on
        // this order. Both tabs are added before the listener is registered, so the initial
        // selection does not trigger a context change.
        toolbarTabLayout?.apply {
            addTab(newTab().setTag(BrandKitContext.COMPANY_ASSETS).setText(R.string.workspace_assets), showCompanyAssets)
            addTab(newTab().setTag(BrandKitContext.USER_ASSETS).setText(R.string.my_assets), !showCompanyAssets)

            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A tab switch keeps the current context's other traits and only flips the
                    // workspace/user side, then rebuilds the pages for that side.
                    setBrandKitContext(brandKitContext.forCompany(tab?.tag == BrandKitContext.COMPANY_ASSETS))
                    notifyDataSetChanged(true, false)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

                override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            })
        }
    }

    override val toolbarTabLayout get() = tabLayoutLazy.value

    /** The host's own tabs give way to this screen's. */
    private fun setShowTabs(show: Boolean) {
        (activity as? PagerActivity)?.setShowTabs(show)
    }

    /** The workspace's assets are shown in the screen's primary color. */
    private fun BrandKitContext.usesPrimaryColor() = isCompany

    /** On wide screens every page tab fits, so the tabs are fixed rather than scrolling. */
    private fun hasFixedTabs() = context?.isWideScreen == true

    fun canAddPage(): Boolean = true

    fun showsTitle(): Boolean = false

    /**
     * The tabbed layouts are used only for company users with "assets_view". On wide screens the
     * fixed-tab variant is used.
     */
    override val layoutRes: Int get() =
        if (isCompanyUser() && hasPermission("assets_view")) {
            if (hasFixedTabs())
                R.layout.fragment_brand_assets_fixed_tabs
            else
                R.layout.fragment_brand_assets
        } else {
            super.layoutRes
        }

    /**
     * The order of addPage calls fixes the page indices that lastPageIndex hard-codes, so
     * reordering pages here needs a matching change there.
     */
    override fun rebuildPages() {
        val keyStart: DynamicTestKey = brandKit.button

        addPage(Screen.BRAND_KIT, R.string.brand_kit, contentDescription = keyStart.key(Screen.BRAND_KIT.identifier))

        addPage(Screen.BRAND_KIT_TEXTS, R.string.text, contentDescription = keyStart.key(BrandKitAssetType.TEXT.typeKey))
        addPage(Screen.BRAND_KIT_IMAGES, R.string.images, contentDescription = keyStart.key(BrandKitAssetType.IMAGE.typeKey))

        if (logosEnabled() || isCompanyUser())
            addPage(Screen.BRAND_KIT_LOGOS, R.string.logos, contentDescription = keyStart.key(BrandKitAssetType.LOGO.typeKey))

        addPage(Screen.BRAND_KIT_ICONS, R.string.elements, contentDescription = keyStart.key(BrandKitAssetType.ICON.typeKey))
        addPage(Screen.BRAND_KIT_VIDEOS, R.string.videos, contentDescription = keyStart.key(BrandKitAssetType.VIDEO.typeKey))
    }

    override fun getIsFocusable(): Boolean = true

    /**
     * Returning false leaves the text change unhandled; a search runs only on submit.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        super<Searchable>.onQueryTextChange(newText)

        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean = searchPager(query, false)

    /**
     * Returning true lets the search action view expand; onMenuItemActionCollapse below returns
     * true so it can also collapse.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        super<Searchable>.onMenuItemActionExpand(item)

        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        super<Searchable>.onMenuItemActionCollapse(item)

        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }

    /**
     * Each AI event stores the event name as the pending action and sets only its own flag. It
     * clears hasActionArgs so lastPageIndex resolves to that AI page before the page is selected.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.key) {
            "cmdTryAiWrite", "cmdTryAiImage", "cmdTryAiLogo" -> {
                ensureArguments().putString("argAction", event.name)
                _pendingAiWrite = event.key == "cmdTryAiWrite"
                _pendingAiImage = event.key == "cmdTryAiImage"
                _pendingAiDefault = event.key == ""
                hasActionArgs = false

                select(lastPageIndex)
            }
            "cmdAddVideo" -> if (event.count == screen.ordinal && arguments?.containsKey("argAction") == true) {
                val command = arguments?.getString("argAction")?.split(':')

                if (!command.isNullOrEmpty()) {
                    val oldContext = brandKitContext.isCompany
                    setBrandKitContext(brandKitContext.forCompany(command.last() == "true"))
                    hasActionArgs = true

                    if (command.size > 1) {
                        val action = command[1].constantCase

                        if (action == "ADD" || action == "ADD_EXTRA") {
                            extraAction = action
                        } else {
                            try {
                                videoType = VideoPart.Type.valueOf(action)
                            } catch (e: Throwable) {
                                if (e is CancellationException) throw e
                                logThrowable(6, e)
                            }
                        }
                    }

                    val videoAssetsPageIndex = indexOfPage(Screen.BRAND_KIT_VIDEOS)
                    // When the side stays the same, the existing videos page is rebound with the
                    // new arguments and told to add a video. Otherwise the matching tab is
                    // selected and the pages are rebuilt.
                    if (oldContext == brandKitContext.isCompany) {
                        fragments[videoAssetsPageIndex]?.let {
                            onPageFragmentBound(videoAssetsPageIndex, Screen.BRAND_KIT_VIDEOS, it)

                            BusEvent("cmdAddVideo", Screen.BRAND_KIT_VIDEOS.ordinal).postDelayed()
                        }
                    } else {
                        // The tab index is the opposite of selectedTab. For example, the workspace
                        // side gives selectedTab 1, so tab 1 - 1 = 0, the workspace tab, is
                        // selected.
                        val selectedTab = if (brandKitContext.isCompany) 1 else 0

                        toolbarTabLayout?.let { it.selectTab(it.getTabAt(1 - selectedTab)) }
                        notifyDataSetChanged(true, false)
                    }

                    // indexOfPage returns -1 when the videos page was not added.
                    if (videoAssetsPageIndex > -1) {
                        select(videoAssetsPageIndex)
                    }
                }
            }
            else -> toolbarActivity?.handleBrandingGuidelineEvent(event)
        }
    }

    override fun onPageSelected(position: Int) {
        // Compares with selectedPage before super updates it, so only a real switch to another tab
        // is logged.
        if (position != selectedPage) {
            Analytics.logEvent("Switched brand tab", mapOf("tab" to pages[position].name.readable))
        }
        super.onPageSelected(position)
    }
}
