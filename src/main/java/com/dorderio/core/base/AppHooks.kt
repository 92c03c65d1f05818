/*
 * Global registry of optional hook implementations and shared navigation state for the app's base
 * classes. Each hook field is nullable and starts null, so every caller has to handle the case
 * where nothing has been installed. Some nested interfaces give every member a default, while
 * others leave members abstract for the implementer to supply. Assigning selectedId also resets
 * pendingId, lastId and itemCounts.
 */
package com.dorderio.core.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.EmptyMarker
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.VideoRequestHandler
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

@Suppress("unused")
object AppHooks {

    var fragmentCallbacks: FragmentCallbacks? = null

    var sessionListener: SessionListener2? = null

    var backPressHandler: BackPressHandler? = null

    var activityResultListener: ActivityResultListener? = null

    var localeWrapper: LocaleWrapper? = null

    var recyclerCache: RecyclerCache? = null

    var drawerActivityListener: DrawerActivityListener? = null

    var progressListener: ProgressListener? = null

    var viewFilter: ViewFilter? = null

    var videoThumbnails: VideoThumbnails? = null

    var componentFactory: ComponentFactory? = null

    /**
     * Starts empty, and DrawerItemType.group looks up its entry here with single, which throws
     * until a matching entry has been assigned.
     */
    var menuItems: Array<ScreenDescriptor> = emptyArray()

    /**
     * Starts empty, so DrawerItemType.findByIntent returns null and findByMenuItem throws until
     * this is filled. An item's position here should equal its index for the intent round trip to
     * work.
     */
    var drawerItems: Array<DrawerItemType> = emptyArray()

    var sessionDepth: Int = 0

    var themeResId: Int? = null

    var statusBarHeight = 0

    var navigationBarHeight = 0

    var selectedId: Int? = null
        /**
         * Sets the selected ID and clears the item counts cache.
         * Also, clears the pending and last IDs.
         */
        set(value) {
            // Runs on every assignment, even of the current value, so re-selecting the same id
            // still drops the pending and last ids and every cached count.
            pendingId = null
            lastId = null
            itemCounts.clear()
            field = value
        }

    /**
     * Reset to null whenever selectedId is assigned; assigning this one has no side effects.
     */
    var pendingId: Int? = null

    var lastId: Int? = null

    var drawerIndex: Int = 0

    var pageIndex: Int = 0

    var requestCode = 0xCC

    /**
     * Defaults to a lambda that delegates to emptyString(); replace it to supply another string.
     */
    var stringProvider: () -> String = { emptyString() }

    /**
     * Declared as val, so one map instance serves the whole process and the selectedId setter
     * empties it in place. Being a ConcurrentHashMap, it can be read and written from several
     * threads without outer locking.
     */
    val itemCounts: MutableMap<Int, Int> = ConcurrentHashMap()

    /**
     * Every ActivityLifecycleCallbacks method has an empty body, so an implementation overrides
     * only the events it needs.
     */
    interface ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
        override fun onActivityStarted(activity: Activity) { }
        override fun onActivityResumed(activity: Activity) { }
        override fun onActivityPaused(activity: Activity) { }
        override fun onActivityStopped(activity: Activity) { }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
        override fun onActivityDestroyed(activity: Activity) { }

        // Own classes are reported by their simple name, all others fully qualified
        fun Activity.simplifiedName(): String = with(javaClass) {
            // For example, a class under com.dorderio reports "MainActivity", while any other
            // class keeps its full package name.
            if (name.startsWith("com.dorderio")) simpleName else name
        }
    }


    interface DrawerActivityListener {
        fun onAttached(activity: DrawerActivity) { }

        fun onDetached(activity: DrawerActivity) { }

        fun onItemClick(activity: DrawerActivity, item: DrawerItemType, clickOrigin: Point?) = false

        fun onInsetsChanged(activity: DrawerActivity, statusBarHeight: Int, navigationBarHeight: Int) { }
    }

    /**
     * onActivityVisible is the only member without a default, so every implementation must provide
     * it. Omitted flags on onSessionStart and onSessionEnd arrive as false, and onSessionEnd gets
     * only the last activity's hash code rather than the activity.
     */
    interface SessionListener2 {
        fun onEvent(event: EmptyMarker, activity: Activity) { }

        fun onSessionStart(firstActivity: Activity, fromBackground: Boolean = false, deferred: Boolean = false) { }

        fun onScreen(name: String, activity: Activity? = null) { }

        fun onActivityVisible(activity: Activity)

        fun onSessionEnd(lastActivityHashCode: Int, context: Context, toBackground: Boolean = false) { }
    }

    interface ComponentFactory {
        fun create(): VideoRequestHandler
    }

    interface BackPressHandler {
        fun handleBackPress(): Boolean
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface LocaleWrapper {
        /**
         * wrap and locale have no defaults, and decorate returns its context unchanged unless
         * overridden.
         */
        fun wrap(context: Context, fromAttachBaseContext: Boolean = false): Context

        fun decorate(context: Context) = context

        fun onAttach(context: Context) { }

        fun onDetach(context: Context) { }

        val locale: Locale
    }

    interface RecyclerCache {
        fun getMaxAge(dataKey: String) = Recycler.DEFAULT_DATA_AGE

        fun onRecyclerAttached(recycler: Recycler<*>) { }

        fun onRecyclerDetached(recycler: Recycler<*>) { }

        fun onItemsLoaded(recycler: Recycler<*>) { }

        fun onItemRemoved(recycler: Recycler<*>) { }

        /**
         * With the defaults, setCacheAge discards the value, so setCacheAge(key, 500) followed by
         * getCacheAge(key) still returns 0.
         */
        fun getCacheAge(dataKey: String) = 0L

        fun setCacheAge(dataKey: String, age: Long) { }
    }

    /**
     * Told of each ScreenFragment lifecycle step; every member defaults to a no-op.
     */
    interface FragmentCallbacks {
        fun onFragmentAttach(fragment: Fragment, context: Context) { }

        fun onFragmentCreate(fragment: Fragment) { }

        fun onFragmentCreateView(fragment: Fragment) { }

        fun onFragmentViewCreated(fragment: Fragment, savedInstanceState: Bundle?) { }

        fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) { }

        fun onFragmentViewStateRestored(fragment: Fragment, savedInstanceState: Bundle?) { }

        fun onFragmentStart(fragment: Fragment) { }

        fun onFragmentResume(fragment: Fragment) { }

        fun onFragmentPause(fragment: Fragment) { }

        fun onFragmentStop(fragment: Fragment) { }

        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) { }

        fun onFragmentDestroyView(fragment: Fragment) { }

        fun onFragmentDestroy(fragment: Fragment) { }

        fun onFragmentDetach(fragment: Fragment) { }
    }

    interface ProgressListener {
        fun showProgress(progressMain: View, visible: Boolean)
    }

    interface ViewFilter {
        fun accepts(view: View): Boolean
    }

    interface VideoThumbnails {
        fun getVideoProvider(path: String): VideoProvider.Companion.VideoMetadata

        /**
         * time defaults to 0 and folder to null, and the nullable result means callers must handle
         * getting no file.
         */
        fun getVideoThumbnail(path: String, time: Long = 0, folder: File? = null): File?
    }

    fun emptyString() = ""
}
