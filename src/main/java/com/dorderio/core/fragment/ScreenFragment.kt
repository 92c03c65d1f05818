/*
 * The base class for the app's screens, built on an AndroidX Fragment. View creation runs as a
 * fixed chain: setupScreen, onPreCreateView, inflation of layoutRes, onCreateView(Bundle), and
 * then onViewCreated2 from onActivityCreated; a layout that fails to inflate is swapped for
 * fallbackLayoutRes, and the screen's own setup hooks are then skipped. Visibility is tracked
 * through setUserVisibleHint, which also hooks the toolbar lift-on-scroll listener onto
 * liftOnScrollView and fires the visibility hooks. Child screens are shown in childFragmentManager
 * and the current one is remembered, so back presses, lift updates and app bar offsets go down the
 * chain. Every lifecycle step is reported to AppHooks.fragmentCallbacks, and the class also offers
 * progress dialogs, snackbars and navigation helpers.
 */
package com.dorderio.core.fragment

import de.greenrobot.event.EventBus
import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.ScreenNames
import com.dorderio.core.base.blockFor
import com.dorderio.core.base.colorOnPrimaryOfFragment
import com.dorderio.core.base.fragmentConfiguration
import com.dorderio.core.base.getBooleanRes
import com.dorderio.core.base.getScreenSize
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.hasTranslucentNavigationBar
import com.dorderio.core.base.initContext
import com.dorderio.core.base.isBusy
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.isLayoutRtl
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.setInsetsListener
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.base.recycler.BaseRecycler
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.createProgressDialog
import com.dorderio.core.util.createProgressDialogFromIds
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.findScreenFragment
import com.dorderio.core.util.isActive
import com.dorderio.core.util.isAttached
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.nonNullName
import com.dorderio.core.util.setMenuTint
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toolbarOfView
import com.dorderio.core.util.updateVisibility
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.dorderio.businesscards.R
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements the child back stack listener (registered in onCreate) to refresh the current child
 * screen, and the app bar offset listener only to pass offsets on to that child.
 */
abstract class ScreenFragment : Fragment(), FragmentManager.OnBackStackChangedListener, AppBarLayout.OnOffsetChangedListener {

    companion object {
        /**
         * Argument flag that showChild writes on every child it shows; updateChildScreen only
         * counts active children whose arguments hold it as true.
         */
        const val CHILD_IS_SCREEN_KEY = "child_is_screen"

        /**
         * Menu sentinels: onCreateOptionsMenu inflates menuRes only when it is none of these
         * three, while shouldClearMenu clears for anything but NO_MENU and MENU_UNSET, so
         * MENU_NONE_ZERO empties the host menu without adding items.
         */
        const val NO_MENU = -2

        const val MENU_UNSET = -1

        const val MENU_NONE_ZERO = 0

        /** The file conversion screen, named here so this base class does not depend on it. */
        const val CONVERT_FILES_CLASS = "com.dorderio.app.fragments.ConvertFiles"
    }

    /**
     * Read from a boolean resource in onCreate; false until then.
     */
    var isTablet = false
        private set

    var isLargeTablet = false
        private set

    /**
     * Written only by setUserVisibleHint, and true there only while the parent screen (if any) is
     * visible as well.
     */
    var isUserVisible = false
        private set

    /** Whether the screen is shown to the user now; the same as [isUserVisible]. */
    val visibleToUser: Boolean
        get() = isUserVisible

    /**
     * Set by setUserVisibleHint when a call flips visibility; while detached it records the flip
     * only, and onActivityCreated then re-runs setUserVisibleHint(true) because of it.
     */
    var userVisibleChanged = false

    /**
     * Starts from a resource and can be turned on by the host activity in setupScreen; once true,
     * it stays true for this instance.
     */
    private var forcePortraitOnPhone = false

    /**
     * The resolved orientation used by isLandscape and screenSize; set in setupScreen and
     * onConfigurationChanged, and held at portrait on phones forced to portrait.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * Index of this screen in a pager, taken from the "page" argument; -1 means not a page, which
     * makes parentHost null.
     */
    var page = -1

    /** Set when the screen layout failed to inflate and the fallback layout is shown instead. */
    var isFallbackLayout = false
        private set

    /**
     * When this view is absent, the progress visibility calls fall through to the host activity's
     * main progress.
     */
    open val mainProgress: View? by FragmentLazyView(this, R.id.progressMain, true)

    /**
     * Reported by getMainProgressVisibility when neither this screen nor the host activity
     * supplies a main progress view.
     */
    protected var defaultVisibility = View.GONE

    /** The screen's layout, for screens that name it through this function; 0 for none. */
    @LayoutRes
    open fun layoutId(): Int = 0

    /** The screen's layout, for screens that name it through this function; [layoutId] by default. */
    @LayoutRes
    open fun getLayoutId(): Int = layoutId()

    /**
     * Resolves through getLayoutId and then layoutId, so a subclass may override any one of the
     * three; when it is 0, the catch branch in inflateContent logs "Layout 0" and shows the
     * fallback layout.
     */
    @get:LayoutRes
    open val layoutRes: Int
        get() = getLayoutId()

    /**
     * Inflated by inflateContent in place of layoutRes when that inflation throws.
     */
    @get:LayoutRes
    open val fallbackLayoutRes: Int get() = R.layout.fragment_fallback

    /**
     * NO_MENU by default, so a plain screen adds no menu items and does not clear the host's menu.
     */
    @get:MenuRes
    open val menuRes: Int get() = NO_MENU

    open fun refresh() = Unit

    /** Called once the screen's own layout is in place (not for the fallback layout). */
    open fun onViewCreated2(savedInstanceState: Bundle?) = Unit

    /** True from [onViewCreated2] until the view is destroyed; a screen may clear it to set up again as on a first run. */
    var initialized = false
        protected set

    /** The request code this screen starts activities for a result with; a pager sets it on its pages. */
    var requestCode: Int = com.dorderio.core.util.requestCode

    /** Whether the host activity is in a sign-up or sign-in flow. */
    open val isRegistering: Boolean
        get() = (activity as? ToolbarActivity)?.isRegistering == true

    /**
     * Checks the parent fragment first and the activity only when there is no parent fragment, so
     * a page nested in a fragment that is not a Pager gets null even if the activity is one.
     */
    val parentHost: Pager?
        get() = if (page >= 0) (parentFragment ?: activity) as? Pager else null

    /** The pager screen this screen is a page of, if any. */
    val parentPager: PagerScreenFragment?
        get() = parentHost as? PagerScreenFragment

    /**
     * The scrolling view whose scroll position drives the toolbar lift; the listener is attached
     * while the screen is user-visible.
     */
    val liftOnScrollView: View? by FragmentLazyView(this, R.id.liftOnScrollView, true)

    /**
     * The view whose elevation or selected state follows the scroll; when null, the parent
     * screen's liftView is used.
     */
    open val liftView: View?
        get() = null

    /**
     * Backed by a ConcurrentHashMap, so recyclers may be added or removed while
     * forEachNestedRecycler iterates without a ConcurrentModificationException; cleared in
     * onDestroyView.
     */
    private val nestedRecyclers: MutableSet<BaseRecycler<*>> =
        Collections.newSetFromMap(ConcurrentHashMap<BaseRecycler<*>, Boolean>())

    /**
     * The single dialog that showProgress reuses when it can; dismissProgressDialog nulls it, and
     * onDetach dismisses it.
     */
    var progressDialog: Dialog? = null

    val parentScreen: ScreenFragment?
        get() = parentFragment as? ScreenFragment

    /**
     * Weak, so a dismissed snackbar can be collected; the dismiss callback clears it only when it
     * still points at that snackbar.
     */
    var snackbarRef: WeakReference<Snackbar>? = null

    /**
     * One listener per fragment, created lazily by addLiftOnScroll; an ordinary removal keeps it
     * for reuse, and only a removal from onDestroyView or a window detach drops it.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Used for the screen's name and for child tags, where it is cast to Screen.
     */
    abstract val screen: ScreenDescriptor?

    /**
     * The screen that a paging host (a setup flow, the editor's pull-outs) reads to tell which
     * step is shown; null when the screen stands for no step.
     */
    open val pagingState: ScreenDescriptor?
        get() = null

    /** The host activity when it is a [ToolbarActivity]. */
    open val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    /**
     * The view that snackbars attach to; while it is null, showSnackbar returns null.
     */
    open val contentView: View?
        get() = view

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Each lifecycle override passes its event to AppHooks.fragmentCallbacks; when no
        // callbacks are set, the ?. call skips it.
        AppHooks.fragmentCallbacks?.onFragmentAttach(this, context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppHooks.fragmentCallbacks?.onFragmentCreate(this)

        isTablet = getBooleanRes(R.bool.is_tablet)
        isLargeTablet = getBooleanRes(R.bool.is_large_tablet)

        forcePortraitOnPhone = getBooleanRes(R.bool.force_portrait_on_phone)

        // Reading the arguments is guarded: coroutine cancellation is rethrown so it still
        // propagates, and any other error is logged with page left at -1.
        try {
            page = arguments?.getInt("page", -1) ?: -1
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logThrowable(6, e)
        }

        // Lets onBackStackChanged keep currentChildScreen in step with the child back stack.
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // For example, menuRes = MENU_NONE_ZERO clears the menu here but inflates nothing, while
        // NO_MENU leaves the host's items in place.
        if (shouldClearMenu())
            menu.clear()

        val menuRes = menuRes

        if (menuRes != NO_MENU && menuRes != MENU_UNSET && menuRes != MENU_NONE_ZERO) {
            // Marks the fragment as having an options menu, so its menu callbacks keep being
            // called.
            setHasOptionsMenu(true)
            inflater.inflate(menuRes, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Only screens outside a pager tint the menu, using the toolbar activity's foreground
        // colour or, failing that, colorOnPrimaryOfFragment.
        if (parentHost == null)
            setMenuTint(menu, toolbarActivity?.getToolbarForegroundColor() ?: colorOnPrimaryOfFragment)

        super.onPrepareOptionsMenu(menu)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // For example, a phone with forced portrait that is rotated still records portrait, so
        // isLandscape stays false and screenSize keeps portrait dimensions.
        orientation = if (isTablet || !forcePortraitOnPhone) newConfig.orientation else Configuration.ORIENTATION_PORTRAIT

        // Nested recyclers get the new configuration after this screen has updated its
        // orientation.
        forEachNestedRecycler { it.onConfigurationChanged(newConfig) }
    }

    override fun onDestroyView() {
        // Hiding the screen first fires the visibility hooks and removes the lift listener while
        // the view still exists.
        if (isUserVisible)
            setUserVisibleHint(false)

        userVisibleChanged = false
        // Cleared so that the next view creation runs onViewCreated2 as a first setup again.
        initialized = false

        // With fromOnDestroy the toolbar and elevation resets are skipped and the listener
        // reference is dropped.
        liftOnScrollView?.removeLiftOnScroll(true)

        forEachNestedRecycler(BaseRecycler<*>::onDestroyView)
        // Emptied after they are told of the destroyed view, so recyclers of the old view get no
        // later events.
        nestedRecyclers.clear()

        AppHooks.fragmentCallbacks?.onFragmentDestroyView(this)

        super.onDestroyView()
    }

    override fun onDestroy() {
        AppHooks.fragmentCallbacks?.onFragmentDestroy(this)

        super.onDestroy()
    }

    override fun onDetach() {
        AppHooks.fragmentCallbacks?.onFragmentDetach(this)

        // Dismisses and drops the progress dialog as the fragment leaves its activity.
        dismissProgressDialog()

        super.onDetach()
    }

    override fun onPause() {
        // onScreenHidden runs before the nested recyclers pause and before the framework's own
        // pause.
        onScreenHidden()

        forEachNestedRecycler(BaseRecycler<*>::onPause)

        AppHooks.fragmentCallbacks?.onFragmentPause(this)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        AppHooks.fragmentCallbacks?.onFragmentResume(this)

        if (isTopLevelScreen)
            // Only screens that are not pages and have a name are reported to the session
            // listener.
            AppHooks.sessionListener?.onScreen(nonNullName, activity)

        // Screens not hosted by a Pager become visible on resume; pages wait for their pager to
        // set their visibility.
        if ((parentScreen ?: activity) !is Pager)
            setUserVisibleHint(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // setupScreen resolves orientation and the restored child before onPreCreateView, and both
        // run before the layout choice is read.
        setupScreen(savedInstanceState)
        onPreCreateView(savedInstanceState)

        return inflateContent(inflater, container).apply {
            // The fragment's view is not set while onCreateView runs, so the lift view is found on
            // the new root; this covers a screen that is already visible, since setUserVisibleHint
            // hooks lifting only on a change.
            if (isUserVisible) {
                findViewById<View>(R.id.liftOnScrollView)?.addLiftOnScroll()
            }

            if (parentHost != null && isLayoutRtl)
                // A page in a right-to-left layout is mirrored around its vertical axis.
                rotationY = 180f
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fallback layout holds none of the screen's views, so the screen's setup is skipped.
        if (!isFallbackLayout)
            // The one-argument onCreateView is this class's own hook, separate from the
            // framework's three-argument one, and it runs once the view exists.
            onCreateView(savedInstanceState)

        AppHooks.fragmentCallbacks?.onFragmentViewCreated(this, savedInstanceState)
    }

    /** Prepares what the layout choice depends on, before the screen's layout is inflated. */
    open fun onPreCreateView(savedInstanceState: Bundle?) = Unit

    /** Sets up the views once the screen's layout is inflated, before [onViewCreated2]. */
    open fun onCreateView(savedInstanceState: Bundle?) = Unit

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        AppHooks.fragmentCallbacks?.onFragmentActivityCreated(this, savedInstanceState)

        // With the fallback layout the screen's own views are absent, so onViewCreated2 and the
        // insets request are skipped.
        if (!isFallbackLayout) {
            // onViewCreated2 runs here, after onViewCreated, and the initialized flag is set only
            // afterwards.
            onViewCreated2(savedInstanceState)
            initialized = true

            // Insets are requested only on a first creation, either for screens outside a pager or
            // for pages whose arguments set request_windows_insets.
            if (savedInstanceState == null && (parentHost == null || arguments?.getBoolean("request_windows_insets") == true))
                view?.requestApplyInsets()
        }

        // Becomes visible when a visibility flip was recorded while detached, or when the parent
        // screen (or, without one, the activity) is not a Pager; otherwise a page waits for its
        // pager.
        if (userVisibleChanged || if (parentScreen != null) parentScreen !is Pager else activity !is Pager)
            setUserVisibleHint(true)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        AppHooks.fragmentCallbacks?.onFragmentViewStateRestored(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Screens that take the app's bus events (an onEventMainThread) get them while started, whether or not their
        // list is subscribed to its pager's refreshes yet (isSubscribed).
        if (javaClass.methods.any { it.name == "onEventMainThread" } && !EventBus.getDefault().isRegistered(this))
            // The isRegistered check keeps a repeated onStart from registering the same object a
            // second time.
            EventBus.getDefault().register(this)

        AppHooks.fragmentCallbacks?.onFragmentStart(this)
    }

    override fun onStop() {
        // Mirrors onStart, so the screen gets bus events only while it is started.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        AppHooks.fragmentCallbacks?.onFragmentStop(this)

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        AppHooks.fragmentCallbacks?.onFragmentSaveInstanceState(this, outState)
    }

    /**
     * While isBusy holds, every transition uses the R.animator.none resource; otherwise slide
     * animators on a plain transit (0) get their distance set to the screen size, so
     * slide_in_right on a 1080-pixel-wide screen runs from 1080 to 0.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? =
        if (isBusy) AnimatorInflater.loadAnimator(activity, R.animator.none)
        else when (transit) {
            0 -> when (nextAnim) {
                R.animator.slide_in_top -> loadSlideAnimator(nextAnim, -screenSize.y, 0)
                R.animator.slide_in_left -> loadSlideAnimator(nextAnim, -screenSize.x, 0)
                R.animator.slide_in_right -> loadSlideAnimator(nextAnim, screenSize.x, 0)
                R.animator.slide_in_bottom -> loadSlideAnimator(nextAnim, screenSize.y, 0)
                R.animator.slide_out_top -> loadSlideAnimator(nextAnim, 0, -screenSize.y)
                R.animator.slide_out_left -> loadSlideAnimator(nextAnim, 0, -screenSize.x)
                R.animator.slide_out_right -> loadSlideAnimator(nextAnim, 0, screenSize.x)
                R.animator.slide_out_bottom -> loadSlideAnimator(nextAnim, 0, screenSize.y)
                else -> super.onCreateAnimator(transit, enter, nextAnim)
            }
            else -> super.onCreateAnimator(transit, enter, nextAnim)
        }

    /**
     * Expects the resource to be an AnimatorSet whose first child is an ObjectAnimator, and throws
     * a ClassCastException otherwise; only the float values are replaced, so the duration,
     * property and interpolator from the XML stay.
     */
    private fun loadSlideAnimator(animRes: Int, from: Int, to: Int): Animator {
        val set = AnimatorInflater.loadAnimator(activity, animRes) as AnimatorSet
        val animator = set.childAnimations.first() as ObjectAnimator
        animator.setFloatValues(from.toFloat(), to.toFloat())
        return set
    }

    /**
     * Runs first in onCreateView; overrides must call super, because orientation and the child
     * screen are resolved here.
     */
    @CallSuper
    open fun setupScreen(savedInstanceState: Bundle?) {
        AppHooks.fragmentCallbacks?.onFragmentCreateView(this)

        activity?.initContext()

        // The host activity can force portrait as well, on top of the resource flag.
        forcePortraitOnPhone = forcePortraitOnPhone || toolbarActivity?.isForcePortraitOnPhone() == true

        orientation = if (isTablet || !forcePortraitOnPhone) {
            // Takes the toolbar activity's orientation when there is one, otherwise the fragment's
            // configuration.
            toolbarActivity?.orientation ?: fragmentConfiguration.orientation
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }

        if (savedInstanceState != null)
            // currentChildScreen is not saved, so after a restore it is looked up again among the
            // restored children.
            updateChildScreen()
    }

    private fun inflateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        val layoutRes = layoutRes

        return try {
            // Inflated without attaching; the framework adds the returned view to container.
            val view = inflater.inflate(layoutRes, container, false)

            // With a menu set, the options menu is turned on; without one, the activity is asked
            // to rebuild its menu.
            if (menuRes != NO_MENU)
                setHasOptionsMenu(true)
            else
                activity?.invalidateOptionsMenu()

            view
        } catch (e: Throwable) {
            val layoutName = if (layoutRes != 0)
                "Error inflating layout ${resources.getResourceName(layoutRes)}" else
                "Layout 0"
            // The log names the resource and the fragment; isFallbackLayout then makes
            // onViewCreated and onActivityCreated skip the screen's own setup.
            logError(Exception("$layoutName for fragment $nonNullName", e))
            isFallbackLayout = true
            inflater.inflate(fallbackLayoutRes, container, false)
        }
    }

    /**
     * True when there is no child screen; otherwise the answer comes from the chain of child
     * screens.
     */
    open val isFullyVisible: Boolean
        get() = childScreen?.isFullyVisible != false

    /**
     * Compares the exact runtime class name, so a subclass of that screen does not match.
     */
    open fun isConvertFilesScreen(): Boolean = javaClass.name == CONVERT_FILES_CLASS

    fun isLandscape() = orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Uses the resolved orientation, so a phone forced to portrait gets portrait dimensions even
     * while rotated.
     */
    val screenSize: Point
        get() = getScreenSize(fragmentConfiguration, false, if (isLandscape()) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT)

    val screenSizeFull: Point
        get() = getScreenSize(fragmentConfiguration, true, if (isLandscape()) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT)

    private var currentChildScreen: ScreenFragment? = null

    open val childScreen: ScreenFragment?
        get() = currentChildScreen

    override fun onBackStackChanged() {
        // The child is updated first, so that the lift update and the menu rebuild see the new top
        // child.
        updateChildScreen()

        updateLiftOnScroll()

        activity?.invalidateOptionsMenu()
    }

    /**
     * Re-runs this screen's scroll listener to recompute the lift for the current scroll position,
     * then lets the child screen do the same.
     */
    open fun updateLiftOnScroll() {
        if (isAttached)
            scrollListener?.onScrollChanged()

        childScreen?.updateLiftOnScroll()
    }

    fun updateChildScreen() {
        // Cleared first, so a lookup that throws leaves no stale child behind.
        currentChildScreen = null

        currentChildScreen = childFragmentManager.findScreenFragment {
            it.isActive && it.arguments?.getBoolean(CHILD_IS_SCREEN_KEY) == true
        }
    }

    /**
     * Falls back from this screen's progress view to the activity's, and then to
     * defaultVisibility.
     */
    fun getMainProgressVisibility() = mainProgress?.visibility ?: toolbarActivity?.getMainProgressVisibility() ?: defaultVisibility

    open fun setMainProgressVisibility(visibility: Int) {
        // Runs inside lifecycleScope, which is cancelled when the fragment is destroyed.
        lifecycleScope.launchOnMain {
            val progress = mainProgress
            if (progress != null)
                progress.updateVisibility(visibility)
            else
                toolbarActivity?.setMainProgressVisibility(visibility)
        }
    }

    @JvmOverloads
    fun showChild(screen: ScreenDescriptor, @IdRes container: Int, transition: Transition? = null,
                  addToBackStack: Boolean = false, isScreen: Boolean = true) {
        // Builds the fragment from the descriptor and shows it through the overload below.
        showChild(screen.create(), container, transition, addToBackStack, isScreen)
    }

    @JvmOverloads
    open fun showChild(screen: ScreenFragment, @IdRes container: Int, transition: Transition? = null,
                       addToBackStack: Boolean = false, isScreen: Boolean = true) {
        // Does nothing while the fragment is inactive or the toolbar activity reports that commits
        // are not allowed; a host that is not a ToolbarActivity does not block.
        if (isActive && toolbarActivity?.canCommitFragments != false) {
            screen.ensureArguments().putBoolean(CHILD_IS_SCREEN_KEY, isScreen)

            blockFor()

            val t = childFragmentManager.beginTransaction()
            transition?.applyTo(t)
            // Only screens get a generated tag; other children, and their back stack entries, have
            // a null tag.
            val tag = if (isScreen) screen.generateChildTag(childFragmentManager) else null
            t.replace(container, screen, tag)
            if (addToBackStack)
                t.addToBackStack(tag)

            try {
                t.commit()
                // Running pending transactions puts the child in place before currentChildScreen
                // is set and before this method returns.
                childFragmentManager.executePendingTransactions()

                if (isScreen)
                    currentChildScreen = screen
            } catch (e: Throwable) {
                // Only IllegalArgumentException and IllegalStateException (such as a commit after
                // the state was saved) are logged and swallowed; cancellation and every other
                // error are rethrown.
                if (e is CancellationException || e !is IllegalArgumentException && e !is IllegalStateException)
                    throw e
                logThrowable(6, e)
            }
        }
    }

    /** Returns `true` when a child screen or the child back stack consumed the back press. */
    @CallSuper
    open fun onBackPressed(): Boolean {
        try {
            // The child screen is offered the press first, then this screen's own child back stack
            // is popped.
            if (childScreen?.onBackPressed() == true)
                return true
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                return true
            }
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            // Errors are logged at a priority that depends on whether they are
            // IllegalStateException, and the press counts as not consumed.
            logThrowable(if (e is IllegalStateException) 4 else 6, e)
        }

        return false
    }

    fun pressBack() {
        // An inactive screen ignores the call; otherwise the toolbar activity's goBack is used, or
        // else the activity's onBackPressed.
        if (isActive) {
            val toolbarActivity = toolbarActivity
            if (toolbarActivity != null)
                toolbarActivity.goBack()
            else
                activity?.onBackPressed()
        }
    }

    /** Goes back the way the back button does; the screen itself gets the back press first. */
    fun goBack() = pressBack()

    /** Leaves this screen, as [goBack2]. */
    fun closeScreen() = goBack2()

    /** Leaves this screen, as [goBack2]. */
    open fun dismiss() = goBack2()

    /** True on phones: the screen is not a tablet's. */
    fun isSmallScreen(): Boolean = !isTablet

    /** Empties the items the screen shows; a plain screen holds none. */
    open fun clearItems() = Unit

    /** Shows [screen] in [containerId] of the host activity, in place of what it held. */
    fun replaceScreen(screen: ScreenDescriptor, @IdRes containerId: Int = R.id.container, transition: Transition? = null,
                      addToBackStack: Boolean = false, allowStateLoss: Boolean = false) =
        toolbarActivity?.replaceScreen(screen, containerId, transition, addToBackStack, allowStateLoss)

    /**
     * Leaves this screen without offering it the back press: pops it when it sits on the back
     * stack, otherwise the host activity goes back past it (or finishes).
     */
    fun goBack2() {
        if (!isActive)
            return

        val fm = parentFragmentManager
        // Popping after the state was saved would throw, so in that case control falls through to
        // the host instead.
        if (fm.backStackEntryCount > 0 && !fm.isStateSaved) {
            fm.popBackStack()
            return
        }

        val host = toolbarActivity
        if (host == null)
            activity?.finish()
        else if (!host.handleBackPressed() && !host.popScreen())
            host.finish()
    }

    /**
     * An ordinary removal restores the lifted look (toolbar reset, app bar lifted, lift view
     * elevation) before unhooking the listener; the onDestroyView path skips those view updates.
     */
    fun View.removeLiftOnScroll(fromOnDestroy: Boolean = false) {
        if (!fromOnDestroy) {
            toolbarOfView?.resetToolbarLift()

            // Tries this page's pager host, then the parent screen's pager host when the first is
            // absent or returns false.
            if (parentHost?.liftAppBar(true) != true)
                parentScreen?.parentHost?.liftAppBar(true)

            (liftView ?: parentScreen?.liftView)?.let {
                it.elevation = toolbarElevation
            }
        }

        viewTreeObserver.run {
            scrollListener?.let {
                removeOnScrollChangedListener(it)

                if (fromOnDestroy)
                    scrollListener = null
            }
        }
    }

    /**
     * The listener is built once and keeps the view it was first built for; later calls re-add
     * that same listener.
     */
    fun View.addLiftOnScroll() {
        val view = this

        if (scrollListener == null) {
            scrollListener = ViewTreeObserver.OnScrollChangedListener {
                // canScrollVertically(-1) is true once the content has scrolled away from its top.
                val canScrollUp = view.canScrollVertically(-1)
                val toolbarLiftable = view.toolbarOfView?.isToolbarLiftable() == true

                // A liftable toolbar is lifted directly; if its lift is exclusive, nothing further
                // is updated.
                if (toolbarLiftable)
                    view.toolbarOfView?.setToolbarLifted(canScrollUp)

                if (toolbarLiftable) {
                    val toolbar = view.toolbarOfView
                    if (toolbar == null || toolbar.isToolbarLiftExclusive())
                        return@OnScrollChangedListener
                }

                // Same fallback from pager host to parent screen's pager host as in
                // removeLiftOnScroll.
                if (parentHost?.liftAppBar(canScrollUp) != true)
                    parentScreen?.parentHost?.liftAppBar(canScrollUp)

                (liftView ?: parentScreen?.liftView)?.let {
                    // A view with a state list animator changes elevation through its selected
                    // state; other views get the elevation set directly.
                    if (it.stateListAnimator != null)
                        it.isSelected = canScrollUp
                    else
                        it.elevation = if (canScrollUp) toolbarElevation else 0f
                }
            }
        }

        // When the view leaves its window, the scroll listener is dropped and this attach listener
        // removes itself.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                v.removeLiftOnScroll(true)
                v.removeOnAttachStateChangeListener(this)
            }
        })

        // Non-null here, because it is created above when missing.
        viewTreeObserver.addOnScrollChangedListener(scrollListener!!)

        // Reflect the current scroll state immediately
        scrollListener?.onScrollChanged()
    }

    /**
     * A screen outside a pager always counts as the current page.
     */
    open fun isCurrentPage(): Boolean {
        val host = parentHost
        return host == null || host.selectedPage == page
    }

    /**
     * True only for screens that are not pages and have a name.
     */
    open val isTopLevelScreen: Boolean
        get() = parentHost == null && name != null

    fun isProgressDialogShowing() = progressDialog?.isShowing == true

    /** Dismisses the progress dialog; true when one was showing. */
    open fun hideProgress(): Boolean = dismissProgressDialog()

    /** Shows or hides the screen's main progress indicator. */
    open fun setProgressVisibility(visibility: Int) = setMainProgressVisibility(visibility)

    /**
     * Returns whether a dialog was showing, and clears progressDialog in either case.
     */
    fun dismissProgressDialog(): Boolean {
        var result = false

        if (isProgressDialogShowing()) {
            progressDialog?.let { dismissDialog(it) }
            result = true
        }

        return result.also { progressDialog = null }
    }

    fun showProgress(message: Int? = null, title: Int? = null, indeterminate: Boolean = true) {
        // An existing dialog is reused only when its indeterminate mode matches; a dialog without
        // a progress bar matches only indeterminate requests, so a determinate request replaces an
        // indeterminate dialog.
        progressDialog?.let { dialog ->
            val bar = dialog.findViewById<View>(android.R.id.progress) as? ProgressBar

            if (if (bar != null) bar.isIndeterminate == indeterminate else indeterminate) {
                try {
                    if (title != null)
                        progressDialog!!.setProgressHeading(title)
                    else
                        progressDialog!!.setProgressHeading(null)

                    if (message != null)
                        progressDialog!!.setProgressMessage(message)
                    else
                        progressDialog!!.setProgressMessage(null)

                    showDialog(progressDialog!!)

                    return
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e
                    // A failed reuse is logged and returns without creating a new dialog.
                    logThrowable(6, e)
                    return
                }
            }
        }

        if (isProgressDialogShowing()) {
            // The old dialog's dismiss listener is cleared so that it does not run when the dialog
            // is replaced.
            progressDialog?.setOnDismissListener(null)
            dismissProgressDialog()
        }

        progressDialog = createProgressDialogFromIds(message, title, indeterminate)
    }

    /**
     * Same reuse rule as the resource-id version, but nulls are passed straight through and the
     * old dialog is dismissed without clearing its listener.
     */
    fun showProgress(message: String? = null, title: String? = null, indeterminate: Boolean = true) {
        progressDialog?.let { dialog ->
            val bar = dialog.findViewById<View>(android.R.id.progress) as? ProgressBar

            if (if (bar != null) bar.isIndeterminate == indeterminate else indeterminate) {
                try {
                    progressDialog!!.setProgressHeading(title)

                    progressDialog!!.setProgressMessage(message)

                    showDialog(progressDialog!!)

                    return
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e
                    logThrowable(6, e)
                    return
                }
            }
        }

        dismissProgressDialog()

        progressDialog = createProgressDialog(message, title, indeterminate)
    }

    /**
     * Resolves the title id and starts the activity through the string overload.
     */
    inline fun <reified T : ContainerActivity> startActivity(screen: ScreenDescriptor, @StringRes titleId: Int,
                                                            vararg params: Pair<String, Any?>) =
        startActivity<T>(screen, getStringRes(titleId), *params)

    inline fun <reified T : ContainerActivity> startActivity(screen: ScreenDescriptor, title: String? = null,
                                                            vararg params: Pair<String, Any?>) {
        // Does nothing without an activity; the extras carry the descriptor name under "screen",
        // the title and params, and unsupported value types make bundleOf throw.
        activity?.let {
            val screenKey = screen.name
            // This call goes through the overridden startActivity, so an inactive screen starts
            // nothing.
            startActivity(Intent(it, T::class.java).putExtras(bundleOf("screen" to screenKey, "title" to title, *params)))
        }
    }

    @JvmOverloads
    fun showSnackbar(@StringRes titleId: Int, duration: Int = Snackbar.LENGTH_LONG,
                     @ColorInt backgroundColor: Int? = null, @StringRes actionTextId: Int? = null,
                     modifyView: ((View) -> Unit)? = null, onActionClick: (() -> Unit)? = null): Snackbar? {
        // Resolves the text and action ids to strings before calling the main overload.
        return showSnackbar(getStringRes(titleId), duration, backgroundColor, actionTextId?.let { getStringRes(it) }, modifyView, onActionClick)
    }

    @JvmOverloads
    fun showSnackbar(title: CharSequence, duration: Int = Snackbar.LENGTH_LONG,
                     @ColorInt backgroundColor: Int? = null, actionText: String? = null,
                     modifyView: ((View) -> Unit)? = null, onActionClick: (() -> Unit)? = null): Snackbar? {
        // Returns null when there is no content view, and also when show throws.
        val v = contentView ?: return null

        val snackbar = Snackbar.make(v, title, duration)

        // Black text on a light background, or on the default background under a dark theme; white
        // otherwise.
        val textColor = if (backgroundColor != null && backgroundColor.isLightColor || backgroundColor == null && isDarkTheme)
            Color.BLACK else Color.WHITE

        snackbar.setTextColor(textColor)

        if (actionText != null) {
            snackbar.setAction(actionText) {
                onActionClick?.invoke()
            }

            snackbar.setActionTextColor(textColor)
        }

        // Keep the snackbar clear of a translucent navigation bar on older APIs
        if (hasTranslucentNavigationBar && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val location = IntArray(2)
            v.getLocationOnScreen(location)
            // The screen y position of the anchor view's bottom edge, compared with its parent's
            // bottom to decide which inset handling applies.
            val viewBottom = location[1] + v.height

            val parentBottom = (v.parent as? View)?.let { p ->
                IntArray(2).run {
                    p.getLocationOnScreen(this)
                    this[1] + p.height
                }
            } ?: 0

            // When the view ends above its parent's bottom, the bottom margin becomes the original
            // margin minus the bottom inset, so 16 and 48 give -32.
            if (viewBottom < parentBottom) {
                val originalMargin = (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin

                if (originalMargin != null) {
                    snackbar.view.setInsetsListener { insets ->
                        (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = originalMargin - insets.systemWindowInsetBottom

                        requestLayout()
                    }
                }
            } else {
                // Otherwise the snackbar is padded on each side where the anchor view meets the
                // window edge.
                activity?.window?.decorView?.let { rootView: View ->
                    val rootLocation = IntArray(2)
                    rootView.getLocationOnScreen(rootLocation)

                    val rootLeft = rootLocation[0]
                    val rootRight = rootLeft + rootView.width
                    val rootBottom = rootLocation[1] + rootView.height

                    val paddingTop = snackbar.view.paddingTop
                    val paddingLeft = snackbar.view.paddingLeft
                    val paddingRight = snackbar.view.paddingRight

                    snackbar.view.setInsetsListener { insets ->
                        if (viewBottom == rootBottom)
                            // The bottom padding is the bottom inset plus the snackbar's top
                            // padding, so 48 and 8 give 56.
                            snackbar.view.setPaddingBottom(insets.systemWindowInsetBottom + paddingTop)

                        if (location[0] == rootLeft)
                            snackbar.view.setPaddingLeft(insets.systemWindowInsetLeft + paddingLeft)

                        if (location[0] + v.width == rootRight)
                            snackbar.view.setPaddingRight(insets.systemWindowInsetRight + paddingRight)
                    }
                }
            }

            // Triggers the insets listener set above.
            snackbar.view.requestApplyInsets()
        }

        (snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action) as? TextView)?.contentDescription = "button.action"
        (snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as? TextView)?.maxLines = 10

        if (backgroundColor != null)
            snackbar.view.setBackgroundColor(backgroundColor)

        modifyView?.invoke(snackbar.view)

        return try {
            snackbar.show()

            // Recorded only after show succeeds.
            snackbarRef = WeakReference(snackbar)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // The callback removes itself, clears snackbarRef only when it still points at
                    // this snackbar, and requests insets again after a delay.
                    transientBottomBar?.removeCallback(this)
                    if (snackbarRef?.get() == transientBottomBar)
                        snackbarRef = null
                    runDelayed { contentView?.requestApplyInsets() }
                }
            })

            snackbar
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logThrowable(6, e)
            null
        }
    }

    /**
     * True when the lift-on-scroll view has scrolled away from its top; false when there is none.
     */
    open fun canScrollUp() = liftOnScrollView?.canScrollVertically(-1) == true

    /**
     * Iterates the concurrent-backed set, so an action may add or remove recyclers during the
     * loop.
     */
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

    /**
     * Called from setUserVisibleHint only when visibility actually flips while attached.
     */
    open fun onUserVisibilityChanged(isVisible: Boolean) = Unit

    /** Whether the screen's data has to be fetched again before it is shown; screens that cache their data decide. */
    open fun needsRefresh(): Boolean = false

    /** Called after [onUserVisibilityChanged], for screens that follow visibility under this name. */
    open fun onVisibilityChanged(isVisibleToUser: Boolean) = Unit

    /** Whether the screen hides the status bar while it is shown. */
    open val isFullScreen: Boolean
        get() = false

    /** Whether the screen is shown above the app's bottom navigation bar. */
    open val hasNavigationBar: Boolean
        get() = true

    /**
     * Does nothing without an activity window, and uses the compat insets controller to show or
     * hide only the status bars.
     */
    private fun showStatusBar(show: Boolean) {
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (show)
            controller.show(WindowInsetsCompat.Type.statusBars())
        else
            controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    /** Called when the screen goes out of sight because it is paused. */
    open fun onScreenHidden() = Unit

    /**
     * True for MENU_NONE_ZERO and for real menu ids; see the sentinels above.
     */
    open fun shouldClearMenu() = menuRes != NO_MENU && menuRes != MENU_UNSET

    /**
     * Final and does not call super, so all visibility tracking lives here; it does not push
     * visibility down to child screens.
     */
    final override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        val wasVisible = isUserVisible

        if (isAttached) {
            // For example, a call with true while the parent screen is hidden gives false, so a
            // child of a hidden page stays hidden.
            val visible = isVisibleToUser && (parentScreen?.isUserVisible ?: true)
            isUserVisible = visible
            userVisibleChanged = visible != wasVisible

            if (userVisibleChanged && isAttached) {
                if (visible)
                    liftOnScrollView?.addLiftOnScroll()
                else
                    liftOnScrollView?.removeLiftOnScroll()

                onUserVisibilityChanged(visible)
                onVisibilityChanged(visible)

                if (isFullScreen)
                    // A full-screen screen hides the status bar while visible and shows it again
                    // when hidden.
                    showStatusBar(!visible)
            }
        } else {
            // While detached, only the pending flip is recorded and isUserVisible is left
            // unchanged.
            userVisibleChanged = isVisibleToUser != wasVisible
        }
    }

    fun generateChildTag(fm: FragmentManager): String? {
        // Returns null when there is no screen descriptor; the descriptor is cast to Screen, which
        // throws for any other type.
        val screenName = screen?.let { (it as Screen).name } ?: return null

        var i = 0

        // Takes the first free suffix: if "<name>_0" belongs to an active fragment and "<name>_1"
        // is unused, the result ends in _1; a tag held by an inactive fragment is reused.
        while (true) {
            val fragment = fm.findFragmentByTag("${screenName}_$i")

            if (fragment == null || !fragment.isActive)
                return "${screenName}_$i"

            i++
        }
    }

    /**
     * Null when there is no screen, which also keeps the screen from counting as top level.
     */
    open val name: String?
        get() = screen?.let { ScreenNames.forScreen(it as Screen) }

    override fun startActivity(intent: Intent) {
        // Each start override ignores the request while the fragment is inactive.
        if (isActive)
            super.startActivity(intent)
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        if (isActive)
            super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (isActive)
            super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (isActive)
            super.startActivityForResult(intent, requestCode, options)
    }

    @CallSuper
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Passes app bar offsets down the chain of child screens; overrides must call super to
        // keep that going.
        childScreen?.onOffsetChanged(appBarLayout, verticalOffset)
    }

    /**
     * True by default.
     */
    open val isSubscribed: Boolean
        get() = true

}
