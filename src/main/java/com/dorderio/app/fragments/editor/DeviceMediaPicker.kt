/*
 * Shows media loaded from the device in a picker list once the needed permission allows it,
 * narrowed by a search string. notifyLayoutDone either asks for the permission or calls
 * fetchItems, which fills deviceMedia on a background dispatcher and then reloads on the main
 * side. getItemsOrNull filters that cached list on each read. The search string is restored from
 * saved state or from usage preferences keyed by the screen name, and is changed by
 * "cmdNewSearchString" bus events. Request code 5002 is shared by the permission request and the
 * app-settings screen, so both lead back to a refetch.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getPackageName
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.putString2
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.askPermissions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.checkOrRequestPermissions
import com.dorderio.core.util.isPermissionDenied
import com.dorderio.core.util.launchWithRef
import com.dorderio.core.util.ref
import com.dorderio.core.util.runOnRef
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.stringIdExtra
import app.ui.TextMatcher

abstract class DeviceMediaPicker : MediaPicker() {

    companion object {
        /**
         * Header view type that getHeaderViewType returns and that createViewHolder and
         * getLayoutResId map to the reselection row.
         */
        const val VIEW_TYPE_RESELECTION = 10
    }

    abstract val permission: String

    abstract val permissionRationaleRes: Int

    abstract val mediaTypeRes: Int

    /** The picker's own screen: the last search is stored and announced under it. */
    override val pagingState: ScreenDescriptor?
        get() = screen

    /**
     * One header row when the flag is set, or on API 34+ while the permission is not denied;
     * otherwise none. Example: API 33, flag false gives 0.
     */
    override val headerCount: Int
        get() = if (permissionGranted || (Build.VERSION.SDK_INT >= 34 && !isPermissionDenied(permission))) 1 else 0

    /**
     * Cleared when the picker is hidden and when the settings button is tapped.
     */
    private var permissionGranted = false

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser) {
            // Posted with count 0, so this class's own handler skips it and only other listeners
            // react.
            BusEvent("cmdNewSearchString", searchString, 0, null, pagingState).postDelayed()

            if (Build.VERSION.SDK_INT >= 34 || isPermissionDenied(permission))
                onRefresh()
        } else  {
            permissionGranted = false
        }
    }

    /**
     * With a search active, the message is "no results". Without one, it is 0 when the permission
     * is denied and the subclass's rationale otherwise.
     */
    final override val emptyMessageRes: Int
        get() = if (searchString.isNotEmpty())
            R.string.no_results
        else
            if (isPermissionDenied(permission)) 0 else permissionRationaleRes

    override fun notifyLayoutDone() {
        // Reloads straight away when the flag is set, for the "ADD_AI" extra, or when denied
        // without liftOnScroll. Otherwise it asks for the permission, which on API 34+ always goes
        // through a request.
        if (permissionGranted || (stringIdExtra() == "ADD_AI" || (!liftOnScroll && isPermissionDenied(permission))))
            reload()
        else {
            if (Build.VERSION.SDK_INT >= 34) {
                askPermissions(5002, permission)
            } else {
                if (checkOrRequestPermissions(5002, permission))
                    fetchItems()
            }
        }
    }

    /**
     * Stays null until a fetch returns a list, so getItemsOrNull falls back to the superclass
     * items.
     */
    private var deviceMedia: List<Media>? = null

    abstract fun Activity.loadMedia(): List<Media>?

    var searchString = ""

    /**
     * Matches the query against fileUrl, with a null fileUrl tested as an empty string. An empty
     * query returns the whole list unfiltered.
     */
    override fun getItemsOrNull(): List<Media>? = deviceMedia?.let { deviceImages ->
            if (searchString.isEmpty()) deviceImages else deviceImages.filter { image ->
                TextMatcher.matchesQuery(image.fileUrl ?: "", searchString)
            }
        } ?: super.getItemsOrNull()

    /** The loaded device media are what the list shows; before they load, the items kept from before a recreation. */
    override val cachedItems: List<Media>
        get() = getItemsOrNull() ?: super.cachedItems

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Media> {
        return when (viewType) {
            VIEW_TYPE_RESELECTION -> ReselectionViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }
    }

    override fun getLayoutResId(viewType: Int): Int {
        return when (viewType) {
            VIEW_TYPE_RESELECTION -> R.layout.item_media_reselection
            else -> super.getLayoutResId(viewType)
        }
    }

    /**
     * A null result from loadMedia leaves deviceMedia null and skips the reload, so the list keeps
     * what it showed.
     */
    override fun fetchItems(refresh: Boolean) {
        launchWithRef(scope = lifecycleScope, context = backgroundDispatcher) {
            ref.get()?.deviceMedia = ref.get()?.activity?.loadMedia()

            if (ref.get()?.deviceMedia != null)
                runOnRef {
                    reloadItems()
                    reload()
                }
        }
    }

    override fun isPaginationEnabled(): Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Also reached on return from the app-settings screen, since the button in
            // ReselectionViewHolder starts it with this code.
            5002 -> {
                notifyDataSetChanged()
                fetchItems()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the stored preference. pagingState must be a Screen here, or the
        // cast throws.
        searchString = savedInstanceState?.getString("text") ?:
                usagePreferences.getString("prefsKeyLastSearchFor_${(pagingState!! as Screen).name}")
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdNewSearchString" -> {
                // Acts only on events with a nonzero count and when liftOnScroll is set. An
                // unchanged text with a non-empty list returns early to avoid a reload.
                if (event.count != 0 && liftOnScroll) {
                    if (!isEmpty() && searchString == event.text)
                        return

                    searchString = event.text!!
                    // Stored under the same key that onCreate reads, so the next picker instance
                    // starts with this query.
                    usagePreferences.putString2("prefsKeyLastSearchFor_${(pagingState!! as Screen).name}", searchString)

                    // With media already loaded, only the filter is reapplied; otherwise a full
                    // refresh loads them first.
                    if (deviceMedia != null)
                        reloadItems()
                    else
                        onRefresh()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                when {
                    grantResults.anyDenied() -> {
                        permissionGranted = true
                        reload()
                    }
                    grantResults.isNotEmpty() -> fetchItems()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("text", searchString)
    }

    override fun getHeaderViewType(position: Int): Int {
        // Only the last header position gets the reselection type. With headerCount 1, that is
        // position 0.
        return if ((permissionGranted || Build.VERSION.SDK_INT >= 34) && position == headerCount - 1)
            VIEW_TYPE_RESELECTION
        else
            -2
    }

    inner class ReselectionViewHolder(v: View) : RecyclerScreenFragment<Media>.ItemHolder(v) {
        override fun bind(position: Int, item: Media) = Unit

        val titleView: TextView = v.findViewById(R.id.tvTitle)

        init {
            if (headerCount > 1)
                v.layoutParams = (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = 0
                }

            // Opens this app's details page in system settings with code 5002, so onActivityResult
            // refetches when the user comes back.
            v.findViewById<View>(R.id.bAddMore).setOnClickListener {
                (recycler as? DeviceMediaPicker)?.apply {
                    permissionGranted = false

                    startActivityForResult(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)
                        ),
                        5002
                    )
                }
            }
        }

        /**
         * The flag chooses between the subclass's media-type text, filled with the support
         * contact, and the restricted-access notice.
         */
        override fun onPositionChanged(position: Int) {
            if (permissionGranted)
                titleView.text = getStringWithArgs(mediaTypeRes, SupportContact.contact)
            else
                titleView.setTextRes(R.string.content_you_have_allowed_access_to_may_be_restricted)
        }
    }
}
