/*
 * A recycler row holder that hosts a child fragment for its screen inside a folders container,
 * adding it when the row is attached and removing it when detached. onAttached inflates the
 * container if the row is empty. After layout, attachFolders creates and shows the fragment, and a
 * deferred finishAttach either releases the row height or, if a detach came first, removes the
 * fragment. attachingFolders and detachedFolders, keyed by fragment hashCode, carry the state
 * between these steps. The companion lets a ScreenFragment find its tagged row and replay attach
 * or detach.
 */
package com.dorderio.app.fragments

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.debug
import com.dorderio.core.util.findScreenFragment
import com.dorderio.core.util.hasView
import com.dorderio.core.util.isActive
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException

abstract class FoldersViewHolder<T : Any>(
    recycler: Recycler<T>?,
    v: View
) : RecyclerItemHolder<T>(recycler, v, false) {

    companion object {
        /**
         * Only fragments whose screen is in this list are searched for a folders row by
         * foldersViewHolder.
         */
        private val FOLDER_SCREENS = listOf(
            Screen.USER_PDFS,
            Screen.USER_PROJECTS,
            Screen.BRAND_KIT_IMAGES,
            Screen.BRAND_KIT_LOGOS,
            Screen.BRAND_KIT_ICONS,
            Screen.BRAND_KIT_TEXTS
        )

        /**
         * Set as the row's view tag in init, so foldersViewHolder can find the row with
         * findViewWithTag, which returns only the first tagged view.
         */
        const val TAG = "FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY"

        private fun attachFolders(holder: FoldersViewHolder<*>, group: ViewGroup) {
            // Returns while a detach is running, because onDetached sets this flag and clears it
            // again around removing the old fragment.
            if (holder.detachedFolders.size() != 0)
                return

            val f = holder.screen.create()
            // The new fragment's hashCode keys the pending attach, so finishAttach can tell
            // whether onDetached cancelled it.
            val i = f.hashCode()
            holder.attachingFolders.put(i, true)
            debug("Attaching folders $i in ${holder.recycler?.hashCode()} (VH ${holder.hashCode()})")

            try {
                // The container is inflated only into an empty row. inflate with attachToRoot true
                // returns the row, so this returns early only when the recycler or its inflater is
                // null.
                if (group.childCount == 0 && holder.recycler?.inflater?.inflate(
                        R.layout.folders_container,
                        group,
                        true
                    ) == null
                ) return

                holder.prepareFragment(f)
                // A hosting ScreenFragment places the fragment as its child; otherwise the toolbar
                // activity replaces into the same container id.
                val screenFragment = holder.recycler?.fragment as? ScreenFragment
                if (screenFragment != null)
                    screenFragment.showChild(
                        f,
                        R.id.foldersContainer,
                        addToBackStack = false
                    )
                else
                    holder.recycler?.toolbarActivity?.replaceFragment(
                        f,
                        R.id.foldersContainer,
                        addToBackStack = false
                    )

                // Finishing is deferred through runDelayed, which leaves a window in which
                // onDetached can delete the key and cancel the attach.
                runDelayed {
                    finishAttach(holder, i, group, f)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so it still propagates; every other error is logged and
                // the attach is dropped.
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        }

        private fun finishAttach(
            holder: FoldersViewHolder<*>,
            i: Int,
            group: ViewGroup,
            f: ScreenFragment
        ) {
            // False when onDetached deleted the key, meaning the row was detached before the
            // attach finished.
            val stillAttaching = holder.attachingFolders[i]

            if (stillAttaching) {
                // onDetached pinned the row to a fixed height; WRAP_CONTENT lets the row size
                // itself to the new fragment again.
                group.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                group.requestLayout()

                debug("Attached folders $i in ${holder.recycler?.hashCode()} (VH ${holder.hashCode()})")
                holder.attachingFolders.delete(i)
            } else {
                // The holder was detached in the meantime, so the new fragment is removed again
                try {
                    val fragment = holder.recycler?.fragment
                    // The fragment is removed through the host fragment's child manager when the
                    // host is active. The activity's removeFragment is used only when the host or
                    // its manager is null, and an inactive host removes nothing.
                    if (fragment == null || fragment.isActive)
                        holder.recycler?.fragment?.childFragmentManager
                            ?.beginTransaction()
                            ?.remove(f)
                            ?.commitNowAllowingStateLoss()
                            ?: holder.recycler?.toolbarActivity?.removeFragment(f)

                    debug("Stopped attaching folders $i in ${holder.recycler?.hashCode()} (VH ${holder.hashCode()})")
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                }
            }
        }

        private fun FoldersViewHolder<*>.isScreenOf(fragment: ScreenFragment): Boolean =
            fragment.screen == screen

        /**
         * Called when the screen returns, rebuilding folders in the tagged row through
         * onAttached.
         */
        fun bindFragment(fragment: ScreenFragment) {
            if (fragment.isActive) {
                fragment.foldersViewHolder()?.run {
                    onAttached()
                }
            }
        }

        /**
         * Called when the screen leaves, tearing folders down through onDetached.
         */
        fun unbindFragment(fragment: ScreenFragment) {
            fragment.foldersViewHolder()?.run {
                onDetached()
            }
        }

        /**
         * Returns null unless the screen is in FOLDER_SCREENS, has a view, is a Recycler and its
         * list holds a tagged row; non-cancellation errors are logged and also give null.
         */
        fun ScreenFragment.foldersViewHolder(): FoldersViewHolder<*>? =
            try {
                if (
                    screen != null &&
                    FOLDER_SCREENS.contains(screen) &&
                    hasView()
                ) {
                    val rv = (this as? Recycler<*>)?.recyclerView
                    val view = rv?.findViewWithTag<View>(TAG)
                    if (rv == null || view == null) null else
                        rv.findContainingViewHolder(view) as? FoldersViewHolder<*>
                } else
                    null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(5, e)
                null
            }
    }

    init {
        recycler?.fixOutOfBoundsViewMarginFor(v)
        v.tag = TAG
    }

    /**
     * Holds the hashCodes of attaches started but not yet completed by finishAttach; onDetached
     * cancels one by deleting its key.
     */
    private val attachingFolders = SparseBooleanArray()
    private val detachedFolders = SparseBooleanArray()

    abstract val screen: Screen

    abstract fun prepareFragment(fragment: ScreenFragment): ScreenFragment

    /**
     * Binding does nothing; what the row shows is the folders fragment added on attach.
     */
    override fun bind(position: Int, item: T) {
    }

    /** Takes the folders fragment out when the row leaves the window. */
    override fun onDetached() {
        val fm = recycler?.fragment?.childFragmentManager
            ?: recycler?.toolbarActivity?.supportFragmentManager
        if (fm != null) {
            val fragment = fm.findScreenFragment { isScreenOf(it) }

            // The per-fragment flag stops the same fragment from being detached twice.
            if (fragment != null && !detachedFolders[fragment.hashCode()]) {
                detachedFolders.put(fragment.hashCode(), true)
                attachingFolders.delete(fragment.hashCode())

                debug("Detaching folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${hashCode()})")

                try {
                    fm
                        .beginTransaction()
                        .remove(fragment)
                        .commitNow()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                }

                // Keep the current height so the list does not jump while the folders are gone
                itemView.layoutParams.height = if (itemView.height > 0) itemView.height else ViewGroup.LayoutParams.MATCH_PARENT
                (itemView as? ViewGroup)?.removeAllViews()

                debug("Detached folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${hashCode()})")
                // Clearing the flag lets onAttached attach again.
                detachedFolders.delete(fragment.hashCode())
            }
        }
    }

    /** Puts the folders fragment back when the row shows again. */
    override fun onAttached() {
        if (detachedFolders.size() != 0)
            return

        val group = (itemView as ViewGroup)

        if (group.childCount == 0) {
            if (recycler?.inflater?.inflate(R.layout.folders_container, group, true) == null)
                return
        }

        // Attaching waits for onLaidOutInRecycler's callback, so the container is inflated first
        // to exist by then.
        group.onLaidOutInRecycler {
            attachFolders(this@FoldersViewHolder, group)
        }
    }
}
