package com.dorderio.core.activity

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.recycler.BaseRecycler
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.intentFor
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Base of the app's activities: an optional toolbar and app bar, a fragment container
 * (R.id.container) with its back stack, progress indicators, and event bus registration while
 * started.
 *
 * The layout comes from [layoutResId], which defaults to [layoutId] and then [contentLayoutId];
 * 0 means the subclass sets its own content view. After the content is set, [onCreateView],
 * [onViewCreated] and [onViewCreated2] run in that order.
 */
abstract class ToolbarActivity : Hilt_ToolbarActivity(), FragmentManager.OnBackStackChangedListener,
    AppBarLayout.OnOffsetChangedListener {

    companion object {
        /** First request code of activities started by [startActivityWithCallback]. */
        private const val CALLBACK_REQUEST_CODE = 0x7A00
        /** Height of the toolbar in pixels, as last resolved from the theme. */
        @JvmStatic
        var toolbarHeight: Int = defaultToolbarHeight()
            private set

        @JvmStatic
        fun toolbarHeight(): Int = toolbarHeight

        /** The platform action bar height, 56dp. */
        @JvmStatic
        val defaultToolbarHeight: Int
            get() = defaultToolbarHeight()

        private fun defaultToolbarHeight(): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, Resources.getSystem().displayMetrics).toInt()

        /** The smallest toolbar height, 48dp (the landscape action bar height). */
        @JvmStatic
        fun minToolbarHeight(): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, Resources.getSystem().displayMetrics).toInt()

        @JvmStatic
        fun statusBarHeight(): Int {
            val resources = Resources.getSystem()
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        /** End offset of a swipe-refresh spinner, so it appears below the toolbar. */
        @JvmStatic
        val refreshProgressOffset: Int
            get() = toolbarHeight + statusBarHeight()

        /**
         * Runs [onActivityExists] with [intent] when some activity can handle it; otherwise tells
         * the user that the action is not supported on this device.
         */
        @JvmStatic
        fun invokeOnActivityExists(onActivityExists: (Intent) -> Unit, activity: ToolbarActivity, intent: Intent) {
            val handlers = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (handlers.isNotEmpty())
                onActivityExists(intent)
            else
                activity.showUnsupportedOperationToast()
        }

        /** The screen a fragment shows, or null for fragments that are no screen. */
        private const val PROCESS_ID_KEY = "toolbar_activity_process_id"

        @JvmStatic
        fun mapFragment(fragment: ScreenFragment): ScreenDescriptor? = fragment.screen
    }

    /** Posted while a long operation runs, so screens can show that the app is busy. */
    class ProcessingEvent

    /** Posted after the user changed the app language, so open screens can reload their texts. */
    class LanguageChangedEvent

    open val contentLayoutId: Int
        get() = 0

    open val layoutId: Int
        get() = contentLayoutId

    open val layoutResId: Int
        get() = layoutId.takeIf { it != 0 } ?: layoutId()

    /** Content layout of subclasses that name it by a function; 0 for none. */
    open fun layoutId(): Int = 0

    /** Layout put into [layoutResId]'s root as its first child, e.g. a screen that a host layout wraps; 0 for none. */
    open fun innerLayoutId(): Int = 0

    /** Options menu inflated by [onCreateOptionsMenu]; 0 for none. */
    open val menuResId: Int
        get() = 0

    open val menuId: Int
        get() = menuResId

    /** Options menu of subclasses that name it by a function; 0 for none. */
    open fun menuId(): Int = 0

    /** Colour of the status bar; 0 keeps the theme's colour. */
    open val statusBarColor: Int
        get() = 0

    /** Colour of the navigation bar; 0 keeps the theme's colour. */
    open val navigationBarColor: Int
        get() = 0

    /** Whether the activity hides the status bar and lays its content out under it. */
    open fun isFullScreen(): Boolean = false

    /** Whether the activity is registered on the event bus while started. */
    open val isRegistering: Boolean
        get() = true

    /** Name used when the activity reports the screen it shows. */
    open val screenName: String?
        get() = null

    /** Title passed by the caller in the "title" extra. */
    val titleText: String?
        get() = intent?.getStringExtra("title")

    /** True once [onCreate] has set the content view from [layoutResId]. */
    var contentCreated = false
        private set

    /** True between onResume and onPause. */
    var resumed = false
        private set

    /** True between onStart and onStop. */
    var running = false
        private set

    val isForeground: Boolean
        get() = resumed

    val isInForeground: Boolean
        get() = resumed

    fun isRunning(): Boolean = running

    /** Work held back until the activity is started again; see [doWhenRunning]. */
    private val pendingWhileStopped = mutableListOf<() -> Unit>()

    /** Runs [action] now while the activity is started, otherwise as soon as it starts again. */
    fun doWhenRunning(action: () -> Unit) {
        if (running) action() else pendingWhileStopped += action
    }

    /** True while the activity is neither finishing nor destroyed. */
    fun isAlive(): Boolean = !isFinishing && !isDestroyed

    /** Where the last click that opened a screen happened, used as origin of reveal animations. */
    var lastClickOrigin: Point? = null

    var progressDialog: Dialog? = null

    var snackbarReference: WeakReference<Snackbar>? = null

    /** The last snackbar shown, same as [snackbarReference]. */
    var snackbarRef: WeakReference<Snackbar>?
        get() = snackbarReference
        set(value) {
            snackbarReference = value
        }

    /** True while the activity is resumed and not finishing. */
    val isVisibleToUser: Boolean
        get() = resumed && !isFinishing

    /** True while the activity is neither finishing nor destroyed. */
    val isActive: Boolean
        @JvmName("isActiveState") get() = !isFinishing && !isDestroyed

    /** True once [onCreate] has created and set up the activity's views. */
    var viewsCreated = false
        private set

    /** The title shown in the toolbar. */
    val toolbarTitle: String?
        get() = (supportActionBar?.title ?: title)?.toString()

    /** The "item" extra the activity was started with. */
    var itemExtra: String? = null
        get() = field ?: intent?.getStringExtra("item")

    /** Key of the item this activity shows, passed on to its screens. */
    val activityKey: Any?
        get() = intent?.extras?.get("item")

    /** True while a layout change must wait until the layout has settled. */
    var shouldWaitUntilLayoutSettled = false

    /** Whether views may be laid out again: the activity is neither finishing nor destroyed. */
    open fun canUpdateLayout(): Boolean = !isFinishing && !isDestroyed

    /** Whether the content is drawn under the toolbar. */
    open val drawsBehindToolbar: Boolean
        get() = false

    /** The view toasts and snackbars are anchored to. */
    open val toastAnchor: View
        get() = mainLayout

    /** Root view of the activity's layout. */
    val mainLayout: View
        get() = findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(0) ?: it }

    /** The view that holds the toolbar. */
    val toolbarLayout: View?
        get() = toolbarContainer

    /** The view of the shown screen, when it has one. */
    val fragmentViewOrNull: View?
        get() = currentScreen?.view

    /** Last vertical offset of the app bar. */
    var lastOffset = 0
        private set

    /** Whether the activity follows the offset of its app bar. */
    open fun listenToOffset(): Boolean = true

    /** Whether a touch outside this focused field takes the focus and the keyboard away from it. */
    open fun EditText.clearFocusOnTouchOutside(): Boolean = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            (currentFocus as? EditText)?.takeIf { it.clearFocusOnTouchOutside() }?.let { field ->
                val bounds = Rect()
                field.getGlobalVisibleRect(bounds)
                if (!bounds.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    field.clearFocus()
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(field.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Lists shown inside rows of this activity's own lists, which follow its lifecycle. */
    private val nestedRecyclers: MutableSet<BaseRecycler<*>> =
        Collections.newSetFromMap(ConcurrentHashMap<BaseRecycler<*>, Boolean>())

    fun forEachNestedRecycler(action: (BaseRecycler<*>) -> Unit) {
        for (recycler in nestedRecyclers)
            action(recycler)
    }

    fun addNestedRecycler(nestedRecycler: BaseRecycler<*>) {
        nestedRecyclers.add(nestedRecycler)
    }

    fun removeNestedRecycler(nestedRecycler: BaseRecycler<*>) {
        nestedRecyclers.remove(nestedRecycler)
    }

    val toolbar: Toolbar? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.toolbar) as? Toolbar }

    fun toolbar(): Toolbar? = toolbar

    /** The app logo shown in the toolbar, when the layout has one. */
    fun toolbarLogo(): View? = findViewById(R.id.ivAppLogo)

    val appBarLayout: AppBarLayout? by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.appBarLayout) as? AppBarLayout ?: toolbar?.parent as? AppBarLayout
    }

    val appBar: AppBarLayout?
        get() = appBarLayout

    /** The collapsing toolbar inside the app bar, when the layout has one. */
    val collapsingToolbar: CollapsingToolbarLayout?
        get() = appBarLayout?.let { bar -> (0 until bar.childCount).map(bar::getChildAt).firstOrNull { it is CollapsingToolbarLayout } } as? CollapsingToolbarLayout

    /** The coordinator layout that holds the app bar, when the layout has one. */
    val coordinatorLayout: CoordinatorLayout?
        get() = appBarLayout?.parent as? CoordinatorLayout

    private var appBarExpanded = true

    fun isAppBarExpanded(): Boolean = appBarExpanded

    @JvmOverloads
    fun setAppBarExpanded(expanded: Boolean, animate: Boolean = true) {
        appBarLayout?.setExpanded(expanded, animate)
    }

    /** The view that holds the toolbar: its app bar, or the toolbar itself. */
    val toolbarContainer: View?
        get() = appBarLayout ?: toolbar

    val contentView: View?
        get() = findViewById(android.R.id.content)

    /** The view with [id] in the content; throws when the layout has none. */
    fun <T : View> findView(@IdRes id: Int): T = ActivityCompat.requireViewById(this, id)

    open val mainProgress: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.progressMain) }

    val isTablet: Boolean
        get() = resources.getBoolean(R.bool.is_tablet)

    /** The activity uses the tablet layout, with larger images. */
    val usesTabLayout: Boolean
        get() = isTablet

    val isTabLayout: Boolean
        get() = usesTabLayout

    val orientation: Int
        get() = if (isForcePortraitOnPhone()) Configuration.ORIENTATION_PORTRAIT else resources.configuration.orientation

    fun isLandscape() = orientation == Configuration.ORIENTATION_LANDSCAPE

    /** The window size in pixels. */
    val screenSize: Point
        get() = resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    fun screenSize(): Point = screenSize

    fun isForcePortraitOnPhone(): Boolean = !isTablet && resources.getBoolean(R.bool.force_portrait_on_phone)

    /** False once the state is saved or the activity goes away, when transactions would fail. */
    val canCommitFragments: Boolean
        get() = !isFinishing && !isDestroyed && !supportFragmentManager.isStateSaved

    /** The screen shown in the fragment container, if any. */
    open val currentScreen: ScreenFragment?
        get() = supportFragmentManager.findFragmentById(R.id.container) as? ScreenFragment

    fun currentScreen(): ScreenFragment? = currentScreen

    /** The activity's content view; its first child is the root of the activity's layout. */
    open fun contentContainer(): ViewGroup? = findViewById(android.R.id.content)

    /** Height of a bar laid over the bottom of the content, such as a bottom navigation; 0 for none. */
    open fun bottomBarHeight(): Int = 0

    /** Bottom padding that keeps content clear of the navigation bar. */
    val bottomInsetOrNavBarOffset: Int
        get() = window?.decorView?.rootWindowInsets?.systemWindowInsetBottom ?: 0

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppHooks.localeWrapper?.wrap(newBase, true) ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppHooks.themeResId?.let { setTheme(it) }

        super.onCreate(savedInstanceState)

        val layout = layoutResId
        if (layout != 0) {
            setContentView(layout)
            innerLayoutId().takeIf { it != 0 }?.let { inner ->
                (contentContainer()?.getChildAt(0) as? ViewGroup)?.let { it.addView(layoutInflater.inflate(inner, it, false), 0) }
            }
            contentCreated = true
        }

        if (layout != 0)
            attachToolbar()

        titleText?.let { title = it }

        statusBarColor.takeIf { it != 0 }?.let { window?.statusBarColor = it }
        navigationBarColor.takeIf { it != 0 }?.let { window?.navigationBarColor = it }

        window?.let { w ->
            if (drawsBehindStatusBar())
                WindowCompat.setDecorFitsSystemWindows(w, false)
            if (hasTransparentStatusBar())
                w.statusBarColor = Color.TRANSPARENT
            if (hasTransparentNavigationBar())
                w.navigationBarColor = Color.TRANSPARENT
        }

        if (isFullScreen())
            window?.let { w ->
                WindowCompat.getInsetsController(w, w.decorView).hide(WindowInsetsCompat.Type.statusBars())
            }

        supportFragmentManager.addOnBackStackChangedListener(this)

        onCreateView(savedInstanceState)
        if (layout == 0)
            attachToolbar()
        initViews(savedInstanceState)
        onViewCreated(savedInstanceState)
        onViewCreated2(savedInstanceState)
        setupViews(savedInstanceState)
        viewsCreated = true
    }

    /** Looks up and prepares the activity's views; runs after [onCreateView]. */
    open fun initViews(savedInstanceState: Bundle?) = Unit

    /** Whether the content is laid out under the status and navigation bars. */
    open fun drawsBehindSystemBars(): Boolean = false

    /** Whether the content is laid out under the status bar. */
    open fun drawsBehindStatusBar(): Boolean = drawsBehindSystemBars()

    open fun hasTransparentStatusBar(): Boolean = false

    open fun hasTransparentNavigationBar(): Boolean = false

    /** Sets up the activity's own views; runs last in [onCreate]. */
    open fun setupViews(savedInstanceState: Bundle?) = Unit

    /** Runs once the content view is set. */
    open fun onCreateView(savedInstanceState: Bundle?) = Unit

    /** Runs after [onCreateView]. */
    open fun onViewCreated(savedInstanceState: Bundle?) = Unit

    /** Runs after [onViewCreated]. */
    open fun onViewCreated2(savedInstanceState: Bundle?) = Unit

    private fun attachToolbar() {
        toolbar?.let {
            setSupportActionBar(it)
            toolbarHeight = resolveToolbarHeight()
        }
        if (listenToOffset())
            appBarLayout?.addOnOffsetChangedListener(this)
    }

    private fun resolveToolbarHeight(): Int {
        val value = TypedValue()
        return if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        else
            defaultToolbarHeight()
    }

    override fun onStart() {
        // Registered before the fragments start, so the events their views post while being created reach it.
        if (isRegistering && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        super.onStart()
        running = true
        pendingWhileStopped.toList().also { pendingWhileStopped.clear() }.forEach { it() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        forEachNestedRecycler(BaseRecycler<*>::onPause)
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        forEachNestedRecycler { it.onConfigurationChanged(newConfig) }
    }

    override fun onStop() {
        running = false

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        super.onStop()
    }

    override fun onDestroy() {
        forEachNestedRecycler(BaseRecycler<*>::onDestroyView)
        nestedRecyclers.clear()
        appBarLayout?.removeOnOffsetChangedListener(this)
        supportFragmentManager.removeOnBackStackChangedListener(this)
        hideProgress()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PROCESS_ID_KEY, android.os.Process.myPid())
    }

    /** Whether [savedInstanceState] was saved by this process, rather than before the app was killed. */
    fun isSameProcess(savedInstanceState: Bundle): Boolean =
        savedInstanceState.getInt(PROCESS_ID_KEY, -1) == android.os.Process.myPid()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        activityCallbacks.remove(requestCode)?.invoke()
        AppHooks.activityResultListener?.onActivityResult(requestCode, resultCode, data)
    }

    /** Reports [name] as the screen the user sees. */
    fun trackScreen(name: String) {
        AppHooks.sessionListener?.onScreen(name, this)
    }

    /** Bus events posted to the main thread while the activity is started. */
    open fun onEventMainThread(event: BusEvent) = Unit

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuRes = menuId.takeIf { it != 0 } ?: menuId()
        if (menuRes != 0)
            menuInflater.inflate(menuRes, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            goBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @CallSuper
    override fun onBackStackChanged() {
        invalidateOptionsMenu()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        appBarExpanded = verticalOffset == 0
        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)
        lastOffset = verticalOffset
    }

    // Back navigation

    /** Returns true when the activity consumed the back press itself. */
    open fun handleBackPressed(): Boolean = false

    /**
     * Returns true when the current screen or the fragment back stack consumed the back press.
     */
    open fun handleBackPress(): Boolean {
        if (currentScreen?.onBackPressed() == true)
            return true
        return popScreen()
    }

    /**
     * Goes one step back: pops a screen when one is stacked, otherwise finishes the activity.
     * Returns true when a step inside the activity was taken.
     */
    open fun goBack(): Boolean {
        if (handleBackPressed() || handleBackPress())
            return true
        finish()
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (AppHooks.backPressHandler?.handleBackPress() == true)
            return
        if (!handleBackPressed() && !handleBackPress())
            @Suppress("DEPRECATION")
            super.onBackPressed()
    }

    /** Pops the top entry of the fragment back stack; false when the stack is empty. */
    fun popScreen(): Boolean {
        if (supportFragmentManager.backStackEntryCount == 0 || !canCommitFragments)
            return false
        supportFragmentManager.popBackStack()
        return true
    }

    // Toolbar

    fun showUpButton(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }

    /** Colour of the toolbar's up (home) button. */
    open val homeAsUpIndicator: Int
        get() = com.dorderio.core.base.iconColorActive(this)

    /** Image of the toolbar's up (home) button. */
    open val homeButtonImageResId: Int
        get() = androidx.appcompat.R.drawable.abc_ic_ab_back_material

    /** Sets the visibility of the toolbar, or of the app bar that holds it. */
    fun hideToolbar(visibility: Int) {
        val container = toolbarContainer ?: return
        val wasShown = container.visibility == View.VISIBLE
        container.visibility = visibility
        if (wasShown != (visibility == View.VISIBLE))
            onToolbarShown(visibility == View.VISIBLE)
    }

    /** Called when [hideToolbar] shows or hides the toolbar. */
    open fun onToolbarShown(shown: Boolean) = Unit

    /** Whether the status bar can be drawn transparent over the content on this screen. */
    open fun isTransparentAchievable(): Boolean = toolbarContainer != null

    /** Whether the current screen needs a transparent status bar. */
    open fun mustBeTransparent(): Boolean = isFullScreen() || hasTransparentStatusBar()

    fun isStatusBarTransparent(): Boolean =
        isTransparentAchievable() && (mustBeTransparent() || window?.statusBarColor == Color.TRANSPARENT)

    /** Reapplies the title and the up button after the shown screen changed. */
    open fun updateToolbarState() {
        showUpButton(supportFragmentManager.backStackEntryCount > 0 || !isTaskRoot)
        invalidateOptionsMenu()
    }

    var subtitle: CharSequence?
        get() = supportActionBar?.subtitle
        set(value) {
            supportActionBar?.subtitle = value
        }

    fun showSubtitle(subtitle: CharSequence?) {
        this.subtitle = subtitle
    }

    fun setToolbarTitle(title: CharSequence?) {
        this.title = title
    }

    /** Colour of the toolbar's title and icons. */
    fun getToolbarForegroundColor(): Int {
        val value = TypedValue()
        return if (theme.resolveAttribute(com.google.android.material.R.attr.colorOnPrimary, value, true))
            value.data
        else
            Color.WHITE
    }

    /** Whether scrolling content lifts this activity's app bar. */
    open fun liftsAppBar(): Boolean = appBarLayout != null

    /** Whether the shown screen brings its own app bar instead of the activity's. */
    open fun usesScreenAppBar(): Boolean = appBarLayout == null

    fun setAppBarLifted(lifted: Boolean) {
        appBarLayout?.setLifted(lifted)
    }

    /** Lifts the app bar when the shown screen's content is scrolled. */
    fun updateAppBarShadow() {
        setAppBarLifted(currentScreen?.canScrollUp() == true)
    }

    /** Whether scrolled content lifts the toolbar: the app bar is set to lift on scroll. */
    open fun isToolbarLiftable(): Boolean = appBarLayout?.isLiftOnScroll == true

    /**
     * Whether the toolbar alone shows that content is scrolled, so screens leave their own lift
     * views and their hosts' app bars alone.
     */
    open fun isToolbarLiftExclusive(): Boolean = false

    /** Lifts the toolbar while content is scrolled under it. */
    open fun setToolbarLifted(lifted: Boolean) = setAppBarLifted(lifted)

    /** Puts a liftable toolbar back to its resting state, as with unscrolled content. */
    open fun resetToolbarLift() {
        if (isToolbarLiftable())
            setToolbarLifted(false)
    }

    /** True when the toolbar casts no shadow. */
    fun isToolbarFlat(): Boolean = (toolbarContainer?.elevation ?: 0f) == 0f

    /** Shows or removes the toolbar's shadow. */
    fun setToolbarShadow(show: Boolean) {
        toolbarContainer?.elevation = if (show) 4 * resources.displayMetrics.density else 0f
    }

    /** Called when a screen's action mode starts or ends; the toolbar's menu is rebuilt. */
    open fun onActionModeChanged(active: Boolean) {
        invalidateOptionsMenu()
    }

    /** Moves the toolbar down by [inset], for content drawn behind the status bar. */
    fun applyTopInset(inset: Int) {
        val view = toolbarContainer ?: return
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = inset
            view.layoutParams = it
        }
    }

    /** Dark status bar icons on a [light] status bar, light icons otherwise. */
    fun setLightStatusBar(light: Boolean) {
        val w = window ?: return
        WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars = light
    }

    // Progress

    fun getMainProgressVisibility(): Int = mainProgress?.visibility ?: View.GONE

    fun setMainProgressVisibility(visibility: Int) {
        val progress = mainProgress ?: return
        val listener = AppHooks.progressListener
        if (listener != null)
            listener.showProgress(progress, visibility == View.VISIBLE)
        else
            progress.visibility = visibility
    }

    /** Visibility of the main progress indicator of the layout. */
    var progressVisibility: Int
        get() = getMainProgressVisibility()
        @JvmName("assignProgressVisibility") set(value) = setMainProgressVisibility(value)

    /** Shows or hides the main progress indicator of the layout. */
    open fun setProgressVisibility(visibility: Int) {
        setMainProgressVisibility(visibility)
    }

    @Suppress("DEPRECATION")
    fun showProgress(message: String? = null, title: String? = null, indeterminate: Boolean = true) {
        if (isFinishing || isDestroyed)
            return

        val dialog = progressDialog as? ProgressDialog ?: ProgressDialog(this).also {
            progressDialog = it
        }
        dialog.isIndeterminate = indeterminate
        dialog.setTitle(title)
        dialog.setMessage(message)
        if (!dialog.isShowing)
            dialog.show()
    }

    fun showProgress(@StringRes message: Int, @StringRes title: Int? = null, indeterminate: Boolean = true) =
        showProgress(getString(message), title?.let { getString(it) }, indeterminate)

    /** Dismisses the progress dialog; true when one was showing. */
    open fun hideProgress(): Boolean {
        val dialog = progressDialog ?: return false
        progressDialog = null
        if (!dialog.isShowing)
            return false
        try {
            dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            // The window was already detached.
        }
        return true
    }

    // Fragments

    private fun commit(transaction: FragmentTransaction, allowStateLoss: Boolean) {
        if (allowStateLoss)
            transaction.commitAllowingStateLoss()
        else
            transaction.commit()
    }

    private fun tagOf(fragment: Fragment): String? = (fragment as? ScreenFragment)?.let {
        it.screen?.name ?: it.javaClass.simpleName
    }

    /**
     * Replaces the content of [container] with [fragment]. With [addToBackStack] back returns to
     * the previous content.
     */
    @JvmOverloads
    fun showFragment(fragment: Fragment, @IdRes container: Int = R.id.container, transition: Transition? = null,
                     addToBackStack: Boolean = false, allowStateLoss: Boolean = false) {
        if (isFinishing || isDestroyed || !allowStateLoss && supportFragmentManager.isStateSaved)
            return

        val tag = tagOf(fragment)
        val t = supportFragmentManager.beginTransaction()
        transition?.applyTo(t)
        t.replace(container, fragment, tag)
        if (addToBackStack)
            t.addToBackStack(tag)
        commit(t, allowStateLoss)
    }

    @JvmOverloads
    fun showScreen(screen: ScreenDescriptor, addToBackStack: Boolean = false) =
        showFragment(screen.create(), addToBackStack = addToBackStack)

    @JvmOverloads
    fun showScreen(screen: ScreenFragment, @IdRes container: Int = R.id.container, transition: Transition? = null,
                   addToBackStack: Boolean = false, allowStateLoss: Boolean = false) =
        showFragment(screen, container, transition, addToBackStack, allowStateLoss)

    @JvmOverloads
    fun replaceScreen(screen: ScreenDescriptor, @IdRes container: Int = R.id.container, transition: Transition? = null,
                      addToBackStack: Boolean = false, allowStateLoss: Boolean = false) =
        showFragment(screen.create(), container, transition, addToBackStack, allowStateLoss)

    @JvmOverloads
    fun replaceScreen(screen: ScreenFragment, @IdRes container: Int = R.id.container, transition: Transition? = null,
                      addToBackStack: Boolean = false, allowStateLoss: Boolean = false) =
        showFragment(screen, container, transition, addToBackStack, allowStateLoss)

    /**
     * Replaces the content of [container] with [fragment]; [fromPager] marks a screen opened from
     * a pager page, which keeps the page's state on the back stack.
     */
    @JvmOverloads
    fun replaceFragment(fragment: Fragment, @IdRes container: Int = R.id.container, transition: Transition? = null,
                        addToBackStack: Boolean = false, fromPager: Boolean = false) =
        showFragment(fragment, container, transition, addToBackStack || fromPager)

    /**
     * Adds [fragment] on top of the content of [container]; with container 0 it is added without a
     * view, which shows a dialog fragment as a dialog.
     */
    @JvmOverloads
    fun addFragment(fragment: Fragment, @IdRes container: Int = 0, transition: Transition? = null,
                    addToBackStack: Boolean = false, allowStateLoss: Boolean = false) {
        if (isFinishing || isDestroyed || !allowStateLoss && supportFragmentManager.isStateSaved)
            return

        val tag = tagOf(fragment) ?: fragment.javaClass.simpleName
        val t = supportFragmentManager.beginTransaction()
        transition?.applyTo(t)
        if (container != 0)
            t.add(container, fragment, tag)
        else
            t.add(fragment, tag)
        if (addToBackStack)
            t.addToBackStack(tag)
        commit(t, allowStateLoss)
    }

    @JvmOverloads
    fun addFragment(screen: ScreenDescriptor, @IdRes container: Int, transition: Transition? = null,
                    addToBackStack: Boolean = false) =
        addFragment(screen.create(), container, transition, addToBackStack)

    /**
     * Shows [fragment] in place of the content of [container], on the back stack by default, so the
     * screen it covers has no view (and takes no part) until back returns to it.
     */
    @JvmOverloads
    fun pushFragment(fragment: Fragment, @IdRes container: Int = R.id.container, transition: Transition? = null,
                     addToBackStack: Boolean = true, allowStateLoss: Boolean = false) =
        showFragment(fragment, container, transition, addToBackStack, allowStateLoss)

    fun removeFragment(fragment: Fragment) {
        if (!fragment.isAdded || !canCommitFragments)
            return
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /** Removes every shown fragment of [screen]. */
    fun removeScreen(screen: ScreenDescriptor) {
        if (!canCommitFragments)
            return
        val fragments = supportFragmentManager.fragments.filter { (it as? ScreenFragment)?.screen == screen }
        if (fragments.isEmpty())
            return
        val t = supportFragmentManager.beginTransaction()
        fragments.forEach { t.remove(it) }
        t.commit()
    }

    /** Shows [screen] as the content of [container], replacing what it held, off the back stack. */
    fun setContentFragment(screen: ScreenFragment, @IdRes container: Int = R.id.container) =
        showFragment(screen, container)

    /** Shows [screens] in order: the first replaces the content, each further one goes over it on the back stack. */
    fun showScreens(screens: MutableList<out ScreenDescriptor>) {
        screens.forEachIndexed { index, screen ->
            if (index == 0)
                replaceScreen(screen)
            else
                showScreen(screen, addToBackStack = true)
        }
    }

    // Dialogs

    fun showDialog(dialog: DialogFragment, tag: String? = dialog.javaClass.simpleName) {
        if (!canCommitFragments)
            return
        dialog.show(supportFragmentManager, tag)
    }

    fun showDialogScreen(dialog: DialogScreenFragment) = showDialog(dialog)

    fun showDialogScreen(screen: DialogScreen) = showDialog(screen.create(), screen.name)

    // Snackbars

    @JvmOverloads
    fun showSnackbar(text: CharSequence, duration: Int = Snackbar.LENGTH_LONG): Snackbar? {
        val view = contentView ?: return null
        return Snackbar.make(view, text, duration).also {
            it.show()
            snackbarReference = WeakReference(it)
        }
    }

    @JvmOverloads
    fun showSnackbar(@StringRes text: Int, duration: Int = Snackbar.LENGTH_LONG): Snackbar? =
        showSnackbar(getString(text), duration)

    /** Shows the string [text] in a snackbar, on [color] when given. */
    @JvmOverloads
    fun showSnackbarFromRes(@StringRes text: Int, duration: Int = Snackbar.LENGTH_LONG, color: Int? = null): Snackbar? =
        showMessage(getString(text), duration, color)

    /** Shows [message] in a snackbar, on [backgroundColor] when given. */
    @JvmOverloads
    fun showMessage(message: CharSequence, duration: Int = Snackbar.LENGTH_LONG, backgroundColor: Int? = null): Snackbar? =
        showSnackbar(message, duration)?.apply {
            backgroundColor?.let { view.setBackgroundColor(it) }
        }

    /** Shows a snackbar with an action button that runs [onAction]. */
    fun showActionSnackbar(text: CharSequence, actionText: CharSequence, duration: Int = Snackbar.LENGTH_LONG,
                           onAction: () -> Unit): Snackbar? =
        showSnackbar(text, duration)?.apply { setAction(actionText) { onAction() } }

    /**
     * Shows [text] in a snackbar on [backgroundColor] (when given) with the action [actionText]:
     * [onView] gets the snackbar's layout to add views to, and [onAction] runs when the action is
     * tapped.
     */
    fun showSnackbar(
        text: CharSequence,
        duration: Int,
        backgroundColor: Int?,
        actionText: CharSequence,
        onView: (View) -> Unit,
        onAction: () -> Unit
    ): Snackbar? =
        showMessage(text, duration, backgroundColor)?.apply {
            setAction(actionText) { onAction() }
            onView(view)
        }

    // Activities

    /** Starts [intent], then runs [then] (for example finishing this activity). */
    /** Starts activity [T] with [params] as its intent extras. */
    inline fun <reified T : Activity> startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

    /** Starts activity [T] with [params] as its intent extras, for a result under [requestCode]. */
    inline fun <reified T : Activity> startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(intentFor<T>(*params), requestCode)

    private val activityCallbacks = HashMap<Int, () -> Unit>()
    private var nextCallbackRequest = 0

    /** Starts [intent] and runs [callback] once the started activity has returned. */
    fun startActivityWithCallback(intent: Intent, callback: (() -> Unit)?) {
        if (callback == null) {
            startActivity(intent)
            return
        }
        val requestCode = CALLBACK_REQUEST_CODE + nextCallbackRequest
        nextCallbackRequest = (nextCallbackRequest + 1) % 0x100
        activityCallbacks[requestCode] = callback
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    fun startActivityThen(intent: Intent, then: () -> Unit) {
        startActivity(intent)
        then()
    }
}
