/*
 * Base for recycler screens that load their items page by page. A refresh goes through
 * notifyLayoutDone to fetchItems(true), while scrolling down calls loadNextPageIfNeeded, which
 * sets loadingMore and asks the subclass for the next page through fetchMoreItems. The loadingMore
 * flag is shared state: it adds one footer row to the item count, sends setRefreshing to footer
 * handling instead of the base behaviour, and blocks a second load until setRefreshing(false)
 * clears it. The scroll listener measures fling speed so that insertItems can carry a fling on
 * into the new page.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.signIn
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.showProgress
import kotlin.math.roundToInt

abstract class PaginatedRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {
    open fun isBrandKitColors() = this is BrandKitColors
    /** Items of this list are at hand without loading. */
    open fun isCacheAvailable() = getItemsOrNull() != null
    /**
     * True once the footer insert has been posted to the adapter; it keeps the footer row from
     * being inserted or removed twice.
     */
    private var isFooterShown = false
    private var lastScrollTime: Long = 0
    /**
     * Last measured fling speed in pixels per second, kept so that insertItems can resume the
     * fling at half speed.
     */
    private var scrollVelocityX = 0.0
    private var scrollVelocityY = 0.0
    open fun isPaginationEnabled() = canPaginate()
    /**
     * Three rows' worth of items, for example 9 with a span count of 3.
     */
    open val cachePageSize get() = spanCount * 3
    private var loadingMore = false
    private var paginationScrollListener: RecyclerView.OnScrollListener? = null
    val repository: Repository = Dorderio.repository

    /**
     * When pagination is allowed, a finished layout starts a full reload instead of the base
     * behaviour.
     */
    override fun notifyLayoutDone() {
        if (canPaginate())
            fetchItems(true)
        else
            super.notifyLayoutDone()
    }

    /** Loads the next page of items, implemented by subclasses. */
    override fun fetchItems(refresh: Boolean) {}

    open fun fetchMoreItems() {
        fetchItems(false)
    }

    /**
     * False only for the online photo picker while the user is signed out; the list then shows the
     * sign-in prompt instead of loading.
     */
    fun canPaginate() = !isOnlinePhotoPicker() || isSignedIn()

    open fun isOnlinePhotoPicker() = this is OnlinePhotoPicker

    /**
     * While a next-page load runs, progress is shown as a footer row rather than through the base
     * refresh indicator.
     */
    override fun setRefreshing(refreshing: Boolean) {
        if (loadingMore) {
            lifecycleScope.launchMain {
                if (!refreshing)
                    // Cleared before the footer is removed, so getItemCountOffset already returns
                    // 0 when notifyItemRemoved reports the smaller count.
                    loadingMore = false

                emptyView?.visibility = if (!refreshing && isEmptyStateVisible && isEmpty()) View.VISIBLE else View.GONE

                // isFooterShown tracks whether the footer row is currently counted; it is set on the
                // next frame so the adapter is notified after the current layout pass.
                if (refreshing && !isFooterShown && showProgress) {
                    recyclerView.post {
                        isFooterShown = true
                        notifyItemInserted(items.size)
                    }
                } else if (!refreshing && isFooterShown) {
                    isFooterShown = false
                    notifyItemRemoved(items.size)
                }
            }
        } else {
            super.setRefreshing(refreshing)
        }
    }

    override val isPro get() = hasProAccess() && canPaginate()

    inner class FooterViewHolder(v: View) : ViewHolder(v)

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = when (viewType) {
        -1 -> FooterViewHolder(v) // footer view
        else -> error("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    override fun onItemsSet() {
        super.onItemsSet()
        onItemsChanged()
    }

    /** Runs each time the items were set; with pagination, the next page loads as the list end scrolls into view. */
    open fun onItemsChanged() {
        paginationScrollListener?.let { recyclerView.removeOnScrollListener(it) }
        paginationScrollListener = null
        if (isPaginationEnabled())
            // The listener from the previous items change is replaced, so only one listener
            // measures and triggers loads; loadingMore stops duplicate fetches.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // A new drag restarts the timing. Velocity is reset only if the list can still
                    // move further in that direction, so a drag at the end keeps the last value.
                    if (newState == 1) { // SCROLL_STATE_DRAGGING
                        lastScrollTime = System.currentTimeMillis()

                        if (recyclerView.canScrollHorizontally(1)) // SCROLL_DIRECTION_RIGHT
                            scrollVelocityX = 0.0
                        if (recyclerView.canScrollVertically(1)) // SCROLL_DIRECTION_DOWN
                            scrollVelocityY = 0.0
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        // Velocity is measured only during a fling that follows a drag: pixels
                        // moved since the previous callback divided by the elapsed seconds, for
                        // example dy 30 after 50 ms gives 600 px/s. Two callbacks in the same
                        // millisecond give zero seconds, so velocity is reset rather than divided
                        // by zero.
                        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTime > 0) {
                            val now = System.currentTimeMillis()
                            val delta = now - lastScrollTime
                            val seconds = delta / 1000.0
                            lastScrollTime = now

                            if (seconds == 0.0) {
                                scrollVelocityX = 0.0
                                scrollVelocityY = 0.0
                            } else {
                                scrollVelocityX = dx / seconds
                                scrollVelocityY = dy / seconds
                            }
                        }

                        // Any downward scroll tries to load; loadNextPageIfNeeded checks only the
                        // flags and hasMorePages, not the scroll position.
                        loadNextPageIfNeeded()
                    } else if (dy < 0) {
                        // Scrolling back up clears any stored fling, so a page that arrives later
                        // does not throw the list downward.
                        scrollVelocityX = 0.0
                        scrollVelocityY = 0.0
                    }
                }
            }.also { paginationScrollListener = it })
    }

    /**
     * A new configuration can change the spans and the visible rows, so the load check runs again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        loadNextPageIfNeeded()
    }

    /** Shows [items], by default those at hand without loading, then loads the next page if the list end is in view. */
    open fun updateItems(items: Collection<T>? = cachedItems) {
        setItems(items)
        checkForNewPage()
    }

    /** Whether another page can be loaded: the last page loaded said that more follow. */
    open fun hasMorePages(): Boolean = getRecyclerPaginationData().morePages

    override fun insertItems(position: Int, items: Collection<T>) {
        // When this insert completes a next-page load, the base notifyLayoutDone runs first and
        // bypasses this class's override, so no refresh fetch starts.
        val wasLoadingMore = loadingMore
        if (wasLoadingMore)
            super.notifyLayoutDone()
        super.insertItems(position, items)
        checkForNewPage()

        // The speed is halved, for example 600 px/s becomes 300. It is stored back, so each
        // further page continues at half of that again.
        val velocityX = scrollVelocityX / 2.0
        val velocityY = scrollVelocityY / 2.0

        // Keep an ongoing fling going into the newly added page
        if (wasLoadingMore && (velocityX > 0.0 || velocityY > 0.0)) {
            scrollVelocityX = velocityX
            scrollVelocityY = velocityY
            if (showProgress)
                recyclerView.fling(velocityX.roundToInt(), velocityY.roundToInt())
        }
    }

    /**
     * With delay, the check goes through runDelayed instead of running inside the caller.
     */
    fun checkForNewPage(delay: Boolean = true) {
        if (delay) {
            runDelayed { loadNextPageIfNeeded() }
        } else {
            loadNextPageIfNeeded()
        }
    }

    private fun loadNextPageIfNeeded() {
        // Setting loadingMore before fetching stops further scroll callbacks from starting a
        // second load and adds the footer row to the count.
        if (isPaginationEnabled() && !loadingMore && hasMorePages()) {
            loadingMore = true
            reloadData()
            fetchMoreItems()
        }
    }

    /**
     * Reports not subscribed while a page is loading.
     */
    override val isSubscribed get() = super.isSubscribed && !loadingMore

    /**
     * The extra row is the progress footer, inserted at position items.size.
     */
    override fun getItemCountOffset() = if (isPaginationEnabled() && loadingMore) 1 else 0

    /**
     * -1 is the footer view type, matching createViewHolder.
     */
    override fun getLayoutResId(viewType: Int) = when (viewType) {
        -1 -> R.layout.progress_pagination // footer view
        else -> error("Must implement getLayoutResId and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    /**
     * The empty state shows only when the list cannot load, which is the case where onViewCreated2
     * sets up the sign-in prompt.
     */
    override val isEmptyStateVisible get() = !canPaginate()

    /**
     * When pagination is allowed, this ends in fetchItems(true) through the notifyLayoutDone
     * override.
     */
    override fun refresh() {
        reloadData()
        notifyLayoutDone()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The empty view becomes a sign-in button; its text is replaced only if it is a TextView.
        if (isOnlinePhotoPicker() && !isSignedIn()) {
            (emptyView as? TextView)?.setText(R.string.sign_in)
            emptyView?.setOnClickListener {
                signIn(null)
            }
        }
    }
}
