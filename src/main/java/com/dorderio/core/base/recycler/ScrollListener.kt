/*
 * Pauses and resumes Picasso image loading tagged with the RecyclerView as its scroll state
 * changes, and holds the recycler weakly.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.picasso
import com.dorderio.core.util.isStationaryNetworkActive
import com.dorderio.core.util.launchSafely
import java.lang.ref.WeakReference

open class ScrollListener<T : Recycler<*>>(recycler: T) :
    RecyclerView.OnScrollListener() {
    @JvmField
    val recyclerRef = WeakReference(recycler)

    val recycler
        get() = recyclerRef.get()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val recycler = recycler ?: return

        // When scrolling stops, image loading always resumes.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            picasso.resumeTag(recyclerView)
        } else if (!recycler.isAutoLoad) {
            // Without auto-load, the network is checked asynchronously: a stationary network keeps
            // images loading, and otherwise loading pauses during drags.
            launchSafely(recycler.scope) {
                val networkActive = recycler.hostActivity.isStationaryNetworkActive()

                // The state may have changed while the check ran, so a stale result is dropped.
                if (newState != recyclerView.scrollState)
                    return@launchSafely

                if (networkActive) {
                    picasso.resumeTag(recyclerView)
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    picasso.pauseTag(recyclerView)
                }
            }
        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // With auto-load on, images pause during every drag.
            picasso.pauseTag(recyclerView)
        }
    }
}
