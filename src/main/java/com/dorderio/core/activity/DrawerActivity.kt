package com.dorderio.core.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.util.forEach
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.DrawerListener as Drawer
import com.dorderio.core.base.DrawerItemType
import com.dorderio.core.base.customColorOnPrimary
import com.dorderio.core.base.getBooleanById
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.identifierOf
import com.dorderio.core.base.popBackStackTransient
import com.dorderio.core.base.putBooleanById
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.error
import com.dorderio.core.util.findScreenFragment
import com.dorderio.core.util.log
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.setTopPadding
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.CancellationException

/**
 * An [Activity] with a hidden navigation drawer
 */
abstract class DrawerActivity : ToolbarActivity(), NavigationView.OnNavigationItemSelectedListener {
    companion object {
        /** The main screen, named here so this base class does not depend on it. */
        const val MAIN_ACTIVITY_CLASS = "com.dorderio.app.activity.main.MainActivity"

        const val DRAWER_ITEM_KEY = "drawer_item"
    }

    protected open val drawerCloseStringRes: Int
        get() = android.R.string.no

    private lateinit var drawerToggle: ActionBarDrawerToggle

    private var pendingMenuItem: MenuItem? = null

    /** The app name put into the drawer's menu titles. */
    open fun drawerTitle(): String = getStringRes(R.string.app_name_full)

    protected val drawerItemsById = SparseArray<DrawerItemType>()

    /**
     * The selected [MenuItem]
     */
    protected var checkedMenuItem: MenuItem? = null

    /**
     * The selected [DrawerItemType]
     */
    protected var selectedItem: DrawerItemType? = null

    /**
     * The current [ScreenFragment]
     */
    protected var currentFragment: ScreenFragment? = null

    /**
     * With screens on the back stack, the topmost one is reported by the superclass instead of the
     * drawer's root fragment.
     */
    override val currentScreen: ScreenFragment?
        get() = if (currentFragment != null && supportFragmentManager.backStackEntryCount == 0)
            currentFragment
        else
            super.currentScreen

    private var learnedDrawer: Boolean = false

    private var showDrawerOnFocus = false

    protected open fun showDrawerHintOnStart() = true

    private val drawers = SparseArray<Drawer>()

    val drawerLayout: DrawerLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<DrawerLayout>(R.id.drawerLayout) }

    /**
     * The first header [View] of the [navigationView]
     */
    protected val headerView: View
        get() = navigationView.getHeaderView(0)

    fun drawerHeader(): View = headerView

    /** Whether the navigation drawer is open, as last reported by [setDrawerShowing]. */
    var drawerVisible = false
        private set

    fun setDrawerShowing(showing: Boolean) {
        drawerVisible = showing
    }

    fun showDrawer(): Boolean = openDrawer()

    /** String resources whose text tests use to find the drawer toggle and the navigation view; 0 for none. */
    protected open fun drawerToggleTestKey(): Int = 0

    protected open fun navigationTestKey(): Int = 0

    /** Sets up the activity's own views, after the drawer and before the first selection. */
    protected open fun setUpViews() = Unit

    /**
     * The [NavigationView], which also may contain a header - see [headerView]
     */
    val navigationView: NavigationView by lazy(LazyThreadSafetyMode.NONE) { findViewById<NavigationView>(R.id.navigationView) }

    open fun showsToolbarForScreen() = true

    protected open val isHomeAsUpForced: Boolean
        get() = false

    protected open fun isAtRoot() = supportFragmentManager.backStackEntryCount == 0

    protected open fun isCurrentScreenRoot() = currentFragment?.isConvertFilesScreen() ?: false

    protected open fun shouldShowUpButton() = javaClass.name != MAIN_ACTIVITY_CLASS

    protected open fun shouldShowUpButtonOnOpen() = javaClass.name != MAIN_ACTIVITY_CLASS

    protected open fun onDrawerClosed(drawerView: View) {

    }

    protected open fun onDrawerOpened(drawerView: View) {

    }

    private fun updateToggleIndicator() {
        val activateTwoWayDrawerIndicator = isHomeAsUpForced
        val backStackEmpty = isAtRoot()

        // The hamburger indicator shows only at the root. When isHomeAsUpForced is set, an up
        // arrow is shown instead whenever the back stack is non-empty.
        drawerToggle.isDrawerIndicatorEnabled = !activateTwoWayDrawerIndicator && backStackEmpty

        if (activateTwoWayDrawerIndicator) {
            supportActionBar?.setDisplayHomeAsUpEnabled(!backStackEmpty)
        }
    }

    /**
     * Updates the toolbar visibility and title for the current screen and notifies the registered drawers of the
     * selected item.
     */
    open fun onDrawerItemChanged(initial: Boolean = false) {
        val backstackEmpty = supportFragmentManager.backStackEntryCount == 0

        hideToolbar(
                when {
                    // Toolbar visibility rules: with a back stack, it follows the top screen. At
                    // the root, it is hidden unless the root passes isCurrentScreenRoot and
                    // showsToolbarForScreen. The checked item's title is still applied while
                    // hidden.
                    !backstackEmpty -> if (toolbarContainer != null && currentScreen?.isConvertFilesScreen() == true && showsToolbarForScreen()) View.VISIBLE else View.GONE
                    toolbarContainer == null || !isCurrentScreenRoot() -> {
                        if (checkedMenuItem?.title?.isNotEmpty() == true) setTitle(checkedMenuItem!!.title)
                        View.GONE
                    }
                    showsToolbarForScreen() -> View.VISIBLE
                    else -> View.GONE
                }
        )

        updateToolbarState()

        // Requires selectedItem to be set. Calling this before any selection throws a
        // NullPointerException when at least one drawer is registered.
        drawers.forEach { _, drawer -> drawer.onItemSelected(selectedItem!!) }
    }

    private fun setCheckedItem(menuItem: MenuItem) {
        val previousMenuItem = checkedMenuItem
        // Only one menu item stays checked. Reselecting the same item leaves its state untouched.
        if (menuItem != previousMenuItem) {
            checkedMenuItem = menuItem
            previousMenuItem?.isChecked = false
            menuItem.isChecked = true
        }
    }

    /**
     * Central selection path for drawer clicks, select() and forceSelect(). Returns false when the
     * item is null, unknown, deferred or intercepted, and true once a selection has been handled,
     * even if the item was already showing.
     */
    private fun onSelected(menuItem: MenuItem?, clickOrigin: Point?, forceSelect: Boolean = false): Boolean {
        if (menuItem == null)
            return false

        // While paused, the click is kept in pendingMenuItem and replayed by onResume, so a
        // fragment transaction is never started after state may have been saved.
        if (!resumed) {
            pendingMenuItem = menuItem

            return false
        }

        pendingMenuItem = null

        val item = drawerItemsById[menuItem.itemId]

        if (item == null)
            return false

        closeDrawer()

        // forceSelect skips both the global listener and onDrawerItemClick. Any exception
        // from them except cancellation is logged, and the default selection then goes ahead.
        if (!forceSelect) {
            try {
                if (AppHooks.drawerActivityListener?.onItemClick(this, item, clickOrigin) == true || onDrawerItemClick(item, clickOrigin))
                    return false
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                logThrowable(5, e)
            }
        }

        // The screen is created before the check below, so a new fragment instance exists even
        // when the same item is picked again with an empty back stack and nothing is shown.
        val savedFragment = item.group.create()

        // The screen is swapped only for a first selection, a different item, or when screens are
        // stacked on top of the root. Reselecting the current root with an empty back stack does
        // nothing.
        if (resumed && (
            selectedItem == null ||
            (supportFragmentManager.backStackEntryCount > 0) ||
            item != selectedItem
        )) {
            toolbar?.collapseActionView()

            selectedItem = item
            currentFragment = savedFragment

            setCheckedItem(menuItem)

            // The toolbar state and drawers are updated before showScreen, so onDrawerItemChanged still
            // sees the back stack as it was before the transaction.
            onDrawerItemChanged()
            showScreen(currentFragment!!, clickOrigin)
        }

        return true
    }

    /**
     * Returning true prevents the default selection behaviour
     */
    protected abstract fun onDrawerItemClick(item: DrawerItemType, clickOrigin: Point?): Boolean

    protected open val drawerOpenStringRes: Int
        get() = android.R.string.yes

    protected open fun onInsetsChanged(left: Int, top: Int, right: Int, bottom: Int) {

    }

    protected open fun closeDrawer(): Boolean {
        return if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            // It no longer shows once it is closing: what the selection does next sees it closed.
            setDrawerShowing(false)

            true
        } else {
            false
        }
    }

    fun openDrawer(gravity: Int = Gravity.START): Boolean {
        return if (!drawerLayout.isDrawerOpen(gravity)) {
            drawerLayout.openDrawer(gravity)

            true
        } else {
            false
        }
    }

    val isInitialSelectionPending get() = initialSelectionPending
    private var initialSelectionPending = true

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        // The first onDrawerItemChanged after a selection waits until the options menu exists, so toolbar
        // state applied in onDrawerItemChanged has a menu to act on. It runs only once.
        if (selectedItem != null && initialSelectionPending) {
            initialSelectionPending = false
            onDrawerItemChanged(initial = true)
        }

        return result
    }

    /**
     * Attempts to directly open the specified screen.
     *
     * @return whether a new selection was handled, false if the screen was already selected
     */
    fun select(item: DrawerItemType, clickOrigin: Point? = null): Boolean {
        // Reselecting the current item never creates a new screen. It only pops back to the root
        // when something is stacked on it and no hook intercepts, and it always returns false.
        return if (currentFragment != null && selectedItem != null && selectedItem == item) {
            if (AppHooks.drawerActivityListener?.onItemClick(this, item, clickOrigin) == true ||
                onDrawerItemClick(item, clickOrigin) ||
                supportFragmentManager.backStackEntryCount == 0
            ) {
                // Don't take any action
            } else {
                closeDrawer()
                showRoot(currentFragment!!, clickOrigin)
            }

            false
        } else {
            onSelected(navigationView.menu.findItem(item.itemId), clickOrigin)
        }
    }

    /** Selects [item] as [select] does, e.g. from a bottom tab or an event. */
    fun selectItem(item: DrawerItemType, clickOrigin: Point? = null): Boolean = select(item, clickOrigin)

    /**
     * Selects the specified item without giving the hooks a chance to intercept it
     */
    fun forceSelect(item: DrawerItemType, clickOrigin: Point? = null): Boolean {
        return onSelected(navigationView.menu.findItem(item.itemId), clickOrigin, true)
    }

    protected open fun onDrawerItemRequested(requestedItem: DrawerItemType, intent: Intent) {
        select(requestedItem)
    }

    protected open fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val intent = intent
            val requestedItem = DrawerItemType.takeFromIntent(intent)

            if (requestedItem != null) {
                onDrawerItemRequested(requestedItem, intent)
            } else {
                select(defaultDrawerItem())
            }
        } else {
            // Relies on DRAWER_ITEM_KEY having been written in onSaveInstanceState. A missing key
            // reads as 0 and restores the first drawer item.
            val item = AppHooks.drawerItems[savedInstanceState.getInt(DRAWER_ITEM_KEY)]
            val screen = item.group

            currentFragment = supportFragmentManager.findScreenFragment { it.screen == screen }

            // After recreation, the item is selected afresh only if its root fragment was not
            // restored and no back stack exists. Otherwise the restored fragments are kept and
            // only the checked state and toolbar are refreshed.
            if (currentFragment == null && supportFragmentManager.backStackEntryCount <= 0) {
                select(item)
            } else {
                selectedItem = item

                setCheckedItem(navigationView.menu.findItem(item.itemId))
                onDrawerItemChanged(initial = true)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        pendingMenuItem?.let { onSelected(it, lastClickOrigin) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        drawerToggle.syncState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This flag must be read before setUpDrawer, because the toggle's onDrawerOpened uses it
        // to persist that the user has seen the drawer.
        learnedDrawer = getPreferences().getBooleanById(R.string.key_learned_drawer)

        setUpDrawer()

        // Existing listener state is detached before screens are set up. Reattachment happens on
        // window focus.
        AppHooks.drawerActivityListener?.onDetached(this)

        setUpScreens()
        setUpViews()
        // The selection is restored only after setUpScreens, because item groups and screens must
        // already be configured.
        restoreState(savedInstanceState)

        updateToggleIndicator()

        drawerToggle.drawerArrowDrawable.apply {
            (customColorOnPrimary ?: return@apply).toInt().let { color = it }
        }

        // The drawer auto-opens on first focus until it has been opened once. onDrawerOpened then
        // stores the learned flag in preferences.
        if (!learnedDrawer)
            showDrawerOnFocus = showDrawerHintOnStart()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            AppHooks.drawerActivityListener?.onAttached(this)

            if (showDrawerOnFocus)
                openDrawer()

            // Every screen but the last added one is no longer visible to the user
            val fragments = supportFragmentManager.fragments.asSequence()
            // Every fragment except the last in the manager's list is marked not visible to the
            // user. With zero fragments, the count is held at zero so nothing is taken.
            fragments.take((fragments.count() - 1).coerceAtLeast(0))
                .filterIsInstance<ScreenFragment>()
                .forEach { it.userVisibleHint = false }
        }
    }

    override fun onBackStackChanged() {
        // If the root fragment was not known yet, for example after restoration, it is looked up
        // by the selected item's group before the toolbar is updated.
        if (currentFragment == null)
            selectedItem?.let { item -> currentFragment = supportFragmentManager.findScreenFragment { it.screen == item.group } }

        super.onBackStackChanged()

        if (shouldShowUpButton())
            showUpButton(true)

        updateToggleIndicator()
        onDrawerItemChanged()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        DrawerItemType.takeFromIntent(intent)?.let {
            // The request is posted rather than run inline, so it runs after onNewIntent returns
            // and the activity has resumed.
            runDelayed { onDrawerItemRequested(it, intent) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the index is stored, and restoreState maps it back through AppHooks.drawerItems.
        // The list order must therefore stay stable across recreation.
        selectedItem?.let { outState.putInt(DRAWER_ITEM_KEY, it.index) }
    }

    /**
     * Selected when no other item is requested and when going back from another item
     */
    protected abstract fun defaultDrawerItem(): DrawerItemType

    /**
     * Executed in [onCreate], after [drawerLayout] and [drawerToggle] have been set up and *before* [restoreState]
     */
    protected open fun setUpScreens() = Unit

    override fun onOptionsItemSelected(item: MenuItem) = drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    override fun handleBackPress(): Boolean {
        // Back order: close the drawer, then let the superclass pop screens, then fall back to
        // defaultDrawerItem() from a visible non-default root. Only after all of these does back leave the
        // activity.
        if (!closeDrawer() && !super.handleBackPress()) {
            if (supportFragmentManager.backStackEntryCount == 0 && selectedItem != defaultDrawerItem() && selectedItem != null && !selectedItem!!.isHidden) {
                select(defaultDrawerItem(), lastClickOrigin)
                return true
            }

            return false
        }

        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key toggles the drawer, and the key is always consumed.
            if (!closeDrawer())
                openDrawer()

            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem) = onSelected(menuItem, lastClickOrigin)

    /**
     * Selects the posted [DrawerItemType]
     */
    fun onEventMainThread(item: DrawerItemType) {
        select(item, lastClickOrigin)
    }

    /**
     * @return The specified [DrawerItemType]'s associated [MenuItem] from the [navigationView]
     */
    protected fun findMenuItem(item: DrawerItemType): MenuItem? = item.findMenuItem(navigationView)

    fun drawerMenuItem(item: DrawerItemType): MenuItem? = findMenuItem(item)

    /**
     * Registers the [Drawer] fragment with the given id
     */
    internal fun attachDrawerFragment(fragmentId: Int) {
        // The fragment with this id must implement Drawer, otherwise the cast throws.
        registerDrawer(fragmentId, supportFragmentManager.findFragmentById(fragmentId) as Drawer)
    }

    /**
     * @see findMenuItem
     */
    @PublishedApi
    internal fun findMenuItemLegacy(item: DrawerItemType) = findMenuItem(item)

    /**
     * Shows the screen of a newly selected item
     */
    protected abstract fun showScreen(screen: ScreenFragment, clickOrigin: Point?)

    /**
     * Goes back to the root [screen] of the selected item
     */
    open fun showRoot(screen: ScreenFragment, clickOrigin: Point? = null) {
        // With a single stacked entry, popScreen is used. Deeper stacks are popped with
        // popBackStackTransient.
        if (supportFragmentManager.backStackEntryCount == 1)
            popScreen()
        else
            supportFragmentManager.popBackStackTransient()
    }

    /**
     * Opens the screen of the specified [DrawerItemType] in a [T], titled after its [MenuItem]
     */
    internal inline fun <reified T : ContainerActivity> assertSelectable(item: DrawerItemType) {
        // Does nothing when the item has no menu item in the navigationView.
        val menuItem = findMenuItem(item) ?: return
        val drawerItemTitle = "${menuItem.title}"
        val intent = item.group.toIntent()

        startActivity(intent.setClass(this, T::class.java).putExtra(Intent.EXTRA_TITLE, drawerItemTitle))
    }

    fun setCheckedItemFor(item: DrawerItemType) {
        setCheckedItem(findMenuItem(item) ?: return)
    }

    open fun updateDrawerMenu() {
        val appName = drawerTitle()

        for (item in AppHooks.drawerItems) {
            try {
                val menu = findMenuItem(item)
                val visible = item.isVisible

                // Visibility is changed only for items that have an icon. Items without an icon
                // keep their menu-resource visibility.
                if (menu != null && menu.icon != null)
                    menu.isVisible = visible

                if (menu != null && visible) {
                    // The title string is named after the item, as its menu id is; items without
                    // one keep their menu title.
                    val titleRes = identifierOf(item.name.toLowerCaseLocaleIndependent(), "string")
                    if (titleRes != 0) {
                        menu.title = getStringWithArgs(titleRes, appName)
                    } else {
                        val title = menu.title.toString()

                        // A title containing '%' is treated as a format string taking the app
                        // name, e.g. "About %s" becomes "About " followed by the app name.
                        if (title.indexOf('%') > -1)
                            menu.title = title.format(appName)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failing item is reported and skipped, so the remaining titles are still
                // updated.
                error(Exception("Could not find drawer menu item ${item.itemId}", e))
            }
        }
    }

    protected fun setUpDrawer() {
        for (item in AppHooks.drawerItems)
            drawerItemsById.put(item.itemId, item)

        navigationView.setNavigationItemSelectedListener(this)

        updateDrawerMenu()
        drawerToggle = object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                drawerOpenStringRes,
                drawerCloseStringRes
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                AppHooks.sessionListener?.onScreen(currentScreen?.name ?: "DrawerActivity", this@DrawerActivity)

                this@DrawerActivity.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // Only an opening triggered by showDrawerOnFocus on the NavigationView counts as
                // learning the drawer. Other drawers do not clear the flag.
                if (showDrawerOnFocus && drawerView is NavigationView) {
                    showDrawerOnFocus = false

                    if (!learnedDrawer) {
                        learnedDrawer = true

                        getPreferences().putBooleanById(R.string.key_learned_drawer, true)
                    }
                }

                if (shouldShowUpButtonOnOpen())
                    showUpButton(true)

                AppHooks.sessionListener?.onScreen(drawerView.javaClass.simpleName, this@DrawerActivity)

                this@DrawerActivity.onDrawerOpened(drawerView)
            }
        }.apply {
            setToolbarNavigationClickListener { onSupportNavigateUp() }
            drawerLayout.addDrawerListener(this)
        }

        drawerToggleTestKey().takeIf { it != 0 }?.let { toolbar?.navigationContentDescription = getString(it) }
        navigationTestKey().takeIf { it != 0 }?.let { navigationView.contentDescription = getString(it) }

        // The padding item may be missing from the menu resources
        try {
            navigationView.menu.findItem(R.id.padding)?.isVisible = false
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            // Any error other than NoSuchFieldError is rethrown. That error occurs when the
            // padding id is absent, and is only logged.
            if (e !is NoSuchFieldError)
                throw e

            log(3, messageOrClassName(e))
        }

        val backgroundParent = headerView.findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup
        // The header child's original top padding is captured once, so each insets pass sets the
        // status bar inset plus that base padding instead of adding to it repeatedly.
        val fallbackTop = backgroundParent?.getChildAt(0)?.run { paddingTop }

        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, insets ->
            (v as DrawerLayout).setChildInsets(insets, insets.systemWindowInsetTop > 0)

            try {
                // The padding menu item is shown only when there is a bottom system inset, such as
                // a navigation bar under the drawer.
                navigationView.menu.findItem(R.id.padding)?.isVisible = insets.systemWindowInsetBottom > 0
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e
                if (e !is NoSuchFieldError)
                    throw e

                log(3, messageOrClassName(e))
            }

            fallbackTop?.let {
                (headerView.findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup)
                    ?.getChildAt(0)
                    ?.setTopPadding(insets.systemWindowInsetTop + it)
            }

            onInsetsChanged(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

            AppHooks.drawerActivityListener?.onInsetsChanged(this@DrawerActivity, insets.systemWindowInsetTop, insets.systemWindowInsetBottom)

            // The insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    /**
     * Registers a [Drawer] to be notified of the selected item
     */
    fun registerDrawer(id: Int, drawer: Drawer) {
        drawers.put(id, drawer)
        // The drawer gets the layout at registration time. A drawer registered again under the
        // same id replaces the earlier one.
        drawer.onDrawerLayout(drawerLayout)
    }

    fun getDrawer(id: Int) = drawers[id]
}
