/*
 * A list dialog fragment that loads its content in pages, asking for the next page when items are
 * set, when the user scrolls toward the end, and on a configuration change. The loading flag stops
 * overlapping requests, and while it is set, setRefreshing shows a footer row after the last item
 * instead of the parent's indicator, tracked by refreshPending. The scroll listener records fling
 * velocity, and insertItems flings again at half that speed once a page arrives, so the scroll
 * carries on. Subclasses supply fetchItems plus the item layouts and holders, while this class
 * handles only the footer view type.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.canLoadMorePages
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchScoped
import kotlin.math.roundToInt

abstract class PaginatedRecyclerDialogFragment<T : Any> : RecyclerDialogFragment<T>() {
    /**
     * Milliseconds of the last drag start or settling step. It stays zero until the first drag, so
     * velocity is not tracked before then.
     */
    private var lastScrollTime = 0L
    private var scrollVelocityX = 0.0
    private var scrollVelocityY = 0.0
    /**
     * Set when a page request starts and cleared only inside the coroutine that
     * setRefreshing(false) launches, not when that call returns.
     */
    private var loading = false
    /**
     * True while the footer row sits after the last item and has not yet been removed.
     */
    private var refreshPending = false
    private var pageScrollListener: RecyclerView.OnScrollListener? = null

    private fun tryLoadNextPage() {
        // The loading check keeps a second request from starting while one is still in flight.
        if (!loading && canLoadMorePages(false, getPreloadThreshold()) { hasNextPage() }) {
            // The flag is set before setRefreshing so that the call takes the footer branch rather
            // than the parent's.
            loading = true
            setRefreshing() // Update loading state
            requestNextPage()
        }
    }

    fun checkForNewPage(delay: Boolean = true) {
        if (delay)
            runDelayed { tryLoadNextPage() }
        else
            tryLoadNextPage()
    }

    override fun notifyLayoutDone() {
        fetchItems(true)
    }

    open fun fetchItems(refresh: Boolean = false) = Unit
    open fun requestNextPage() = fetchItems()

    open val isAutoLoadEnabled = false

    open fun hasNextPage() = getRecyclerPaginationData().morePages

    open val isFooterVisible = true

    open fun getPreloadThreshold(): Int {
        // Start loading the next page when within three rows of the end
        return spanCount * 3
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> {
        when (viewType) {
            Recycler.VIEW_TYPE_FOOTER -> return FooterViewHolder(v)
            else -> throw IllegalStateException("Must implement createViewHolder and only call super for viewType = Recycler.VIEW_TYPE_FOOTER")
        }
    }

    override fun onItemsSet() {
        super.onItemsSet()
        onItemsChanged()
    }

    /** Runs each time the items were set; the next page loads as the list end scrolls into view. */
    open fun onItemsChanged() {
        // The old listener is dropped first, so only one stays attached however often items are
        // set.
        pageScrollListener?.let { recyclerView.removeOnScrollListener(it) }
        pageScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    lastScrollTime = System.currentTimeMillis()
                    // Velocity is reset only along an axis that can still scroll forward, so a
                    // fling that hit the list end keeps its speed for the carry-over.
                    if (recyclerView.canScrollHorizontally(1))
                        scrollVelocityX = 0.0
                    if (recyclerView.canScrollVertically(1))
                        scrollVelocityY = 0.0
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    // Track the fling velocity in pixels per second
                    if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTime > 0L) {
                        val now = System.currentTimeMillis()
                        // For example, 16 ms since the last step is 0.016 s, and a dy of 40 then
                        // gives 2500 px/s.
                        val sinceLastSesc = (now - lastScrollTime) / 1e3
                        lastScrollTime = now

                        // Two steps in the same millisecond would divide by zero, so velocity is
                        // zeroed instead.
                        if (sinceLastSesc == 0.0) {
                            scrollVelocityX = 0.0
                            scrollVelocityY = 0.0
                        } else {
                            scrollVelocityX = dx / sinceLastSesc
                            scrollVelocityY = dy / sinceLastSesc
                        }
                    }

                    tryLoadNextPage()
                } else if (dy < 0) {
                    // Scrolling back up cancels any pending carry-over fling.
                    scrollVelocityX = 0.0
                    scrollVelocityY = 0.0
                }
            }
        }.also { recyclerView.addOnScrollListener(it) }
    }

    override fun setItems(items: Collection<T>?) {
        super.setItems(items)
        checkForNewPage()
    }

    override fun getLayoutResId(viewType: Int): Int {
        when (viewType) {
            Recycler.VIEW_TYPE_FOOTER -> return R.layout.progress_pagination
            else -> throw IllegalStateException("Must implement getItemLayoutId and only call super for viewType = Recycler.VIEW_TYPE_FOOTER")
        }
    }

    open fun isSubscribed() = !loading

    open fun onListCleared() = Unit

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tryLoadNextPage()
    }

    /**
     * The extra slot is the footer row, which is not counted in items.
     */
    override fun getItemCountOffset() = 1

    override fun setRefreshing(refreshing: Boolean) {
        if (loading) {
            lifecycleScope.launchScoped {
                if (!refreshing)
                    loading = false

                // Show an empty state if there are no items and this is not loading
                emptyView?.visibility = if (!refreshing && isEmptyStateVisible && isEmpty())
                    View.VISIBLE
                else
                    View.GONE

                // The footer is inserted only once per load and is posted to the view's queue
                // instead of being changed inline.
                if (refreshing && !refreshPending && hasActiveView) {
                    recyclerView.post { notifyRefreshStarted() }
                } else if (!refreshing && refreshPending) {
                    refreshPending = false
                    // The footer's position is items.size, one past the last item.
                    notifyItemRemoved(items.size)
                }
            }
        } else {
            super.setRefreshing(refreshing)
        }
    }

    private fun notifyRefreshStarted() {
        refreshPending = true
        notifyItemInserted(items.size)
    }

    override fun insertItems(position: Int, items: Collection<T>) {
        val wasLoading = loading
        if (wasLoading && refreshPending) {
            // The loading footer goes before the page is inserted in its place.
            refreshPending = false
            notifyItemRemoved(this.items.size)
        }

        super.insertItems(position, items)
        checkForNewPage()

        // Carry the fling over to the newly loaded page at half the velocity
        var scrollConsumption = 2.0
        val velocityX = scrollVelocityX / scrollConsumption
        val velocityY = scrollVelocityY / scrollConsumption
        // The carry-over happens only when these items came from a page load that this class
        // started.
        if (wasLoading && (velocityX > 0.0 || velocityY > 0.0)) {
            scrollVelocityX = velocityX // Apply to the next page as well
            scrollVelocityY = velocityY

            if (hasActiveView)
                recyclerView.fling(velocityX.roundToInt(), velocityY.roundToInt())
        }
    }

    inner class FooterViewHolder(v: View) : RecyclerDialogFragment<T>.NoItemViewHolder(v)
}
