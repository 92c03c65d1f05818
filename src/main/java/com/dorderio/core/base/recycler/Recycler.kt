/*
 * Supplies the default behaviour of a RecyclerView-backed list shown in a fragment or an activity,
 * on top of views, an item list, mutexes, a coroutine scope and mutable fields that
 * implementations provide. createView wires the refresh layout, layout manager, adapter,
 * decoration and scroll listeners, and onResume, onPause and onDestroyView move the list through
 * its host's lifecycle. Indexes into items differ from adapter positions by headerCount and the
 * optional empty item, so every notifyItem* call converts through getViewPosition. Every adapter
 * notification goes through runWhenNotComputingLayout, which retries while a layout pass runs.
 * Data freshness is tracked per dataKey through timestamps in AppHooks.recyclerCache, which
 * refresh, reload, refreshIfNeeded and onResume consult.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.graphics.Point
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.Dimension
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.appBarElevation
import com.dorderio.core.base.attributeColor
import com.dorderio.core.base.color
import com.dorderio.core.base.delayedOnUiThread
import com.dorderio.core.base.displayWidth
import com.dorderio.core.base.screenSizePx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.onUiThread
import com.dorderio.core.base.pixelSize
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.refreshBackgroundColor
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.hasView
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.picasso
import com.dorderio.core.util.request
import com.dorderio.core.util.requestOf
import com.dorderio.core.util.videoThumbnailRequest
import com.dorderio.core.util.warn
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.dorderio.businesscards.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The activity that shows this list, while it is attached to one. */
val Recycler<*>.activity: Activity?
    get() = hostActivity

/**
 * Attaches to a RecyclerView to take advantage of various helper methods
 *
 * @param T The item type present in this collection
 */
interface Recycler<T> : SwipeRefreshLayout.OnRefreshListener {

    /**
     * Reads of this view in isComputingLayout and attachScrollListeners sit in try blocks, so a
     * getter that throws there is logged instead of propagated.
     */
    val recyclerView: RecyclerView
    /**
     * When null, the default refresh, onResume and createView steps skip the indicator, and isIdle
     * counts the list as not refreshing.
     */
    val refreshLayout: SwipeRefreshLayout?
    val emptyView: View?
    val fragment: Fragment?
    val hostActivity: Activity?

    /** The screen showing this list is gone: the fragment lost its view, or the activity is destroyed or absent. */
    val isDestroyed2: Boolean
        get() = fragment?.let { !it.hasView() } ?: (hostActivity?.isDestroyed ?: true)

    /**
     * Used for app bar lifting, the app bar shadow and progress dialogs; when it is null, those
     * steps are skipped.
     */
    val toolbarActivity: ToolbarActivity?
    val inflater: LayoutInflater
    /**
     * setItems, setRefreshing and cancelRefresh launch their work on this scope through
     * launchSafely rather than running it inline.
     */
    val scope: CoroutineScope
    /**
     * Only cancelRefresh touches this mutex here, and it only unlocks it when it is locked;
     * locking happens elsewhere.
     */
    val refreshMutex: Mutex
    /**
     * Held around the clear and refill of items in setItems, so two overlapping setItems
     * coroutines cannot interleave their clears and adds.
     */
    val loadMutex: Mutex
    /**
     * Holds only the data rows: headers, footers and the empty item are not in it, which is why
     * positions are converted before notifying the adapter.
     */
    val items: MutableList<T>

    /**
     * A negative value means unknown, and createView then derives it from currentPosition. onPause
     * stores the current position here, and saveInstanceState writes it to the bundle.
     */
    var scrollPosition: Int
    /**
     * Set while setItems waits to show placeholders or while onResume waits for layout; it hides
     * the empty state and makes isIdle false.
     */
    var isLoading: Boolean
    /**
     * Set only for target positions above 0 during programmatic scrolls, and cleared again in a
     * later onUiThread block.
     */
    var isScrollingToPosition: Boolean
    /**
     * Set by refreshIfNeeded when the fragment is inactive; onResume clears it after running its
     * branch.
     */
    var resumePending: Boolean
    /**
     * Zero or negative means no known update; lastUpdate then reads as Long.MAX_VALUE.
     */
    var dataTimestamp: Long
    /**
     * Non-null only while createLayoutManager uses a plain GridLayoutManager; the linear and
     * staggered branches clear it.
     */
    var spanSizeLookup: GridLayoutManager.SpanSizeLookup?
    var smoothScroller: RecyclerView.SmoothScroller
    /**
     * Created lazily by addLiftOnScroll. It is reset to null when attaching it fails or when
     * removeLiftOnScroll runs with fromOnDestroy.
     */
    var liftOnScrollListener: RecyclerView.OnScrollListener?

    fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T>
    fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<T>

    /**
     * The layout resource for the given view type
     */
    @LayoutRes
    fun getLayoutId(viewType: Int): Int

    /** The layout inflated for rows of [viewType]; by default the one of [getLayoutId]. */
    @LayoutRes
    fun getItemLayoutId(viewType: Int): Int = getLayoutId(viewType)

    /** The layout inflated for header rows of [viewType]. */
    @LayoutRes
    fun getHeaderLayoutId(viewType: Int): Int = getItemLayoutId(viewType)

    /** The holder of a header row; by default made like any other row. */
    fun createHeaderViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = createViewHolder(v, viewType)

    /** Whether the list may be refreshed by the user; pull to refresh is offered only then. */
    fun canRefresh(): Boolean = true

    /** Whether item changes leave the size of the recycler view itself unchanged. */
    fun isFixedSize(): Boolean = true

    /**
     * refresh calls this after starting the refresh indicator and storing lastUpdate.
     */
    fun fetchItems()
    /**
     * refreshIfNeeded calls this right after setItems when the data is fresh enough and the
     * fragment is active.
     */
    fun onItemsSet()

    // Configuration ------------------------------------------------------------------------------------------------------

    val dataKey: String get() = javaClass.simpleName
    val emptyMessage: String get() = ""
    @get:StringRes
    val emptyMessageRes: Int get() = R.string.no_results
    /**
     * Used by the empty row that showsEmptyItem adds.
     */
    val emptyItemLayout: Int get() = R.layout.item_empty
    val emptyViewType: Int get() = VIEW_TYPE_EMPTY
    /**
     * Counts the rows before the items; it shifts every item's adapter position by that many.
     */
    val headerCount: Int get() = 0
    val footerCount: Int get() = 0

    /**
     * Extra rows after the footers, such as a progress row while the next page loads; they get
     * footer view types.
     */
    fun getItemCountOffset(): Int = 0
    /**
     * Below 2, createLayoutManager uses a linear manager; at 2 or more, it uses a grid, or a
     * staggered grid when isStaggeredGrid is set.
     */
    val spanCount: Int get() = 1
    @get:Dimension
    val spacing: Int get() = 0
    /**
     * With usesPlaceholders false, this is the default source for setItems, and reloadItems,
     * refreshItems, reloadAndNotify and refreshFromCache read it too.
     */
    val cachedItems: List<T> get() = emptyList()
    val restoredItems: List<T>? get() = null
    /**
     * Rows shown while real data loads; any non-null value also turns usesPlaceholders on, so
     * setItems with no argument shows these instead of cachedItems.
     */
    val placeholders: List<T>? get() = null
    val usesPlaceholders: Boolean get() = placeholders != null
    val liftOnScroll: Boolean get() = true
    val showsEmptyView: Boolean get() = true

    /** Whether the list shows its empty item; implementations narrow this down. */
    val isHeaderShown: Boolean get() = showsEmptyItem

    /** True while the list is empty and shows its empty state. */
    val isEmptyStateVisible: Boolean get() = showsEmptyView && isEmpty() && !isLoading
    /**
     * By default, true when the data stored under dataKey is too old, which makes onResume call
     * refresh.
     */
    val refreshOnResume: Boolean get() = needsRefresh(dataKey)
    val isSelectable: Boolean get() = false
    val requestsLayoutOnChange: Boolean get() = false
    val isPaginated: Boolean get() = false
    /** Whether images keep loading while the list is dragged, whatever the network. */
    val isAutoLoad: Boolean get() = false
    /**
     * When true and the list is empty, an extra row before the items is counted in view positions;
     * see getViewPosition.
     */
    val hasEmptyItem: Boolean get() = false
    val isStaggeredGrid: Boolean get() = false
    /**
     * Makes onResume wait for the next layout of the view before loading the cache.
     */
    val loadsCacheAfterLayout: Boolean get() = false
    val keepsScrollPosition: Boolean get() = false
    /**
     * When the list has items but is loading or refreshing, onResume rebinds every row only if
     * this is set.
     */
    val notifiesOnResume: Boolean get() = false
    /**
     * When set, createView adds a ViewRecycledListener to the recycler view.
     */
    val clearsRecycledViews: Boolean get() = false

    /**
     * Always false for lists without a fragment; most methods that touch views or load images
     * return early when it is true.
     */
    val isFragmentInactive: Boolean
        get() {
            val fragment = fragment
            return fragment != null && !fragment.isAlive()
        }

    /**
     * A failure to read the flag counts as computing, so runWhenNotComputingLayout retries later
     * instead of calling into the view. CancellationException is rethrown so coroutine
     * cancellation still propagates.
     */
    val isComputingLayout: Boolean
        get() = try {
            recyclerView.isComputingLayout
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log(3, t)
            true
        }

    /**
     * The list is idle when it is not loading and the indicator is either not spinning or its
     * layout is disabled. A missing refresh layout counts as not spinning.
     */
    val isIdle: Boolean
        get() = !isLoading && (refreshLayout?.isRefreshing != true || refreshLayout?.isEnabled == false)

    /**
     * The size comparison is a cheap first check before the element-by-element equals.
     */
    val isShowingPlaceholders: Boolean
        get() {
            val placeholders = placeholders
            return placeholders != null && items.size == placeholders.size && items == this.placeholders
        }

    /**
     * The empty row is shown only for an empty list that has one, and never while placeholders
     * stand in for the data.
     */
    val showsEmptyItem: Boolean get() = isEmpty() && hasEmptyItem && !isShowingPlaceholders

    /**
     * Placeholders count as empty, so empty-state checks treat a list still waiting for data like
     * a list with no data.
     */
    fun isEmpty(): Boolean = items.isEmpty() || isShowingPlaceholders

    /**
     * Takes an index into items, not an adapter position; an index outside items throws from the
     * list access.
     */
    fun isFullSpan(position: Int): Boolean = isFullSpan(items[position])
    fun isFullSpan(item: T): Boolean = false
    fun isDisabled(position: Int): Boolean = false
    fun isPositionHeader(position: Int): Boolean = false
    fun shouldAnimate(position: Int): Boolean = false

    fun getItemViewType(position: Int): Int = VIEW_TYPE_ITEM
    fun getHeaderViewType(position: Int): Int = VIEW_TYPE_HEADER
    fun getFooterViewType(position: Int): Int = VIEW_TYPE_FOOTER
    /**
     * By default the display width for the host activity, whatever the span count.
     */
    fun getItemWidth(position: Int): Int = displayWidth(hostActivity)
    fun getItemHeight(position: Int): Int = dpToPx(44)
    fun getItemTitle(position: Int): String? = null
    fun getChildElevation(child: View): Float = 0f

    /** Whether the item at [position] starts a section; the section decorations draw a header above it. */
    fun isSectionStart(position: Int): Boolean = false
    /** Title of the section that starts at [position], or null for a header without text. */
    fun getSectionTitle(position: Int): String? = null
    /** Height in pixels of the header above the section that starts at [position]. */
    fun getSectionHeaderHeight(position: Int): Int = 0
    /** Background colour of the header above the section that starts at [position]. */
    fun getSectionColor(position: Int): Int = accentColor(hostActivity)

    /**
     * Converts an index in items to an adapter position. For example, with headerCount 2 and no
     * empty row, item 0 is at position 2. Because the empty row shows only when items is empty,
     * getViewPosition(-1) with headerCount 1 and the empty row shown gives 1, the empty row's own
     * slot.
     */
    fun getViewPosition(itemPosition: Int): Int = headerCount + itemPosition + (if (showsEmptyItem) 1 else 0)
    /**
     * The inverse of getViewPosition. For example, adapter position 5 with headerCount 2 and no
     * empty row is item 3.
     */
    fun getItemPosition(viewPosition: Int): Int = viewPosition - headerCount - (if (showsEmptyItem) 1 else 0)

    /** The adapter position of the item at [itemPosition], as [getViewPosition]. */
    fun toAdapterPosition(itemPosition: Int): Int = getViewPosition(itemPosition)

    /** The rows before the footers: headers, the empty item while shown, and the items. */
    val itemCountWithoutFooter: Int get() = getViewPosition(items.size)

    /** The item index shown at [adapterPosition], as [getItemPosition]. */
    fun getItemIndex(adapterPosition: Int): Int = getItemPosition(adapterPosition)

    /**
     * Each read builds a new ScrollListener; attachScrollListeners clears the view's scroll
     * listeners before adding one, so repeated attaches do not stack them.
     */
    val scrollListener: ScrollListener<*> get() = ScrollListener(this)

    /**
     * Reads as null once the fragment has lost its view, and writes are ignored then, so callers
     * use adapter?. and never touch a destroyed view's adapter.
     */
    var adapter: RecyclerView.Adapter<*>?
        get() {
            val fragment = fragment
            return if (fragment != null && !fragment.hasView()) null else recyclerView.adapter
        }
        set(value) {
            val fragment = fragment
            if (fragment == null || fragment.hasView()) recyclerView.adapter = value
        }

    /**
     * Guarded like adapter: null without a fragment view, and writes are dropped in that state.
     */
    var layoutManager: RecyclerView.LayoutManager?
        get() {
            val fragment = fragment
            return if (fragment != null && !fragment.hasView()) null else recyclerView.layoutManager
        }
        set(value) {
            val fragment = fragment
            if (fragment == null || fragment.hasView()) recyclerView.layoutManager = value
        }

    /** The time of the last update, or [Long.MAX_VALUE] when it is unknown */
    var lastUpdate: Long
        get() = if (dataTimestamp > 0L) dataTimestamp else Long.MAX_VALUE
        set(value) {
            dataTimestamp = value
        }

    /**
     * Each call makes a new RecyclerAdapter bound to this recycler; createView uses it only when
     * the view has no adapter yet.
     */
    fun createAdapter(): RecyclerView.Adapter<RecyclerItemHolder<T>> = RecyclerAdapter(this)

    /**
     * Sets up the layout manager when the view is created or recreated; screens override it to use
     * their own manager, or to adjust the default one after calling super.
     */
    fun clearCache() = updateLayoutManager()

    /** Gives the list the default layout manager for its span count. */
    fun updateLayoutManager() = createLayoutManager()

    /**
     * Picks the manager from spanCount and isStaggeredGrid. With spanCount 1, it uses a linear
     * manager. With spanCount 3 and isStaggeredGrid false, it uses a grid whose
     * RecyclerSpanSizeLookup has span index caching turned on. GridLayoutManager reuses cached
     * span indexes until they are invalidated, so the lookup's answers must stay in step with item
     * changes.
     */
    fun createLayoutManager() {
        val m = when {
            spanCount < 2 -> {
                spanSizeLookup = null
                CoordinatedLinearLayoutManager(this)
            }
            isStaggeredGrid -> {
                spanSizeLookup = null
                CoordinatedStaggeredGridLayoutManager(this)
            }
            else -> {
                val manager = CoordinatedGridLayoutManager(this)
                spanSizeLookup = RecyclerSpanSizeLookup(this)
                spanSizeLookup!!.isSpanIndexCacheEnabled = true
                manager.spanSizeLookup = spanSizeLookup
                manager
            }
        }

        // Goes through the guarded layoutManager setter, so nothing is set while a fragment has no
        // view.
        layoutManager = m
    }

    /**
     * Rebuilds the manager while keeping the reading place. It first notes the first completely
     * visible position, falling back to the first partly visible one. Then it rebuilds through
     * clearCache, optionally installs a new adapter, reloads or rebinds the rows, and scrolls
     * back. Each of the first two steps logs its own failure, so the later steps still run.
     */
    fun recreateLayoutManager(recreateAdapter: Boolean = false, resetItems: Boolean = false) {
        var position = -1
        try {
            // A manager with nothing completely visible reports -1, for example when one tall row
            // fills the screen, hence the fallback.
            position = firstCompletelyVisiblePosition
            if (position < 0) position = firstVisiblePosition
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
        try {
            clearCache()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
        if (recreateAdapter) adapter = createAdapter()
        // With resetItems, the rows come from cachedItems or placeholders again through setItems;
        // otherwise the same items are only rebound.
        if (resetItems) setItems() else notifyDataSetChanged()
        // Position 0 is skipped because a rebuilt manager already starts at the top.
        if (position > 0) scrollToPosition(position, pixelSize(R.dimen.recreate_layout_manager_scroll_offset))
    }

    /**
     * Sizes the recycled view pool for one view type; createView calls it for type 0, the default
     * item type.
     */
    fun setMaxRecycledViews(viewType: Int, max: Int = DEFAULT_MAX_RECYCLED_VIEWS) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    /**
     * Only staggered grid layout params carry a full-span flag; other params are left unchanged.
     */
    fun View.setFullSpan(fullSpan: Boolean) {
        (layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = fullSpan
    }

    /** Removes the list padding from the margins of a view that should span the whole width */
    fun View.fixOutOfBoundsViewMargin() {
        // For vertical linear, grid or staggered managers, subtracts the list padding from the
        // margins. For example, paddingLeft 16 and leftMargin 0 give leftMargin -16, so the view
        // reaches the list's edges. Each call subtracts again, so one call per set of layout
        // params gives that result.
        val staggeredManager = if (isStaggeredGrid) layoutManager as? StaggeredGridLayoutManager else null
        val orientation = staggeredManager?.orientation ?: (layoutManager as? LinearLayoutManager)?.orientation
        if (orientation == RecyclerView.VERTICAL) {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin -= recyclerView.paddingLeft
                it.rightMargin -= recyclerView.paddingRight
            }
        }
        if (staggeredManager != null) setFullSpan(true)
    }

    fun fixOutOfBoundsViewMarginFor(v: View) = v.fixOutOfBoundsViewMargin()

    // Lifecycle ----------------------------------------------------------------------------------------------------------

    /** Sets up a recycler that has no saved state to restore, such as one nested in a screen. */
    fun initRecycler() = createView(null)

    /**
     * Sets up a freshly created view. The layout manager comes from clearCache before the adapter,
     * decoration and scroll restore. Scrolling is last because it needs the manager.
     */
    fun createView(savedInstanceState: Bundle?) {
        // The empty view stays hidden until onResume decides on it, and tapping it starts a
        // refresh.
        emptyView?.visibility = View.GONE
        emptyView?.setOnClickListener { onRefresh() }
        refreshLayout?.let { layout ->
            layout.setOnRefreshListener(this)
            // With canRefresh false, pull to refresh is disabled, and isIdle then ignores the
            // indicator state.
            layout.isEnabled = canRefresh()
            layout.setProgressViewOffset(false, 0, ToolbarActivity.refreshProgressOffset)
            layout.setProgressBackgroundColorSchemeColor(refreshBackgroundColor(layout))
            val context = layout.context
            // When the first spinner colour resolves to the theme's primary colour, the accent
            // colour takes its place as the first of the four colours.
            val firstColor = if (attributeColor(context, R.attr.refresh1, color(layout, R.color.refresh1))
                == primaryColor(layout.context)
            ) accentColor(layout.context) else null
            layout.setColorSchemeColors(
                firstColor ?: attributeColor(layout.context, R.attr.refresh1, color(layout, R.color.refresh1)),
                attributeColor(layout.context, R.attr.refresh2, color(layout, R.color.refresh2)),
                attributeColor(layout.context, R.attr.refresh3, color(layout, R.color.refresh3)),
                attributeColor(layout.context, R.attr.refresh4, color(layout, R.color.refresh4))
            )
        }
        attachScrollListeners()
        smoothScroller = RecyclerSmoothScroller(this)
        clearCache()
        val rv = recyclerView
        // The recycler view does not save its own state; the scroll position is restored through
        // SCROLL_POSITION below instead.
        rv.isSaveEnabled = false
        rv.itemAnimator = DefaultItemAnimator()
        if (clearsRecycledViews) recyclerView.addRecyclerListener(ViewRecycledListener<T>())
        // An adapter that is already set is kept, so a reused view keeps its adapter.
        if (rv.adapter == null) rv.adapter = createAdapter()
        // Each call adds another SpacingItemDecoration to the view.
        rv.addItemDecoration(SpacingItemDecoration(this))
        rv.setHasFixedSize(isFixedSize())
        setMaxRecycledViews(0)
        // Without a known position, it takes the current one and subtracts 1 while the empty row
        // occupies a row. A value in the saved bundle then overrides it.
        if (scrollPosition < 0) scrollPosition = currentPosition - (if (showsEmptyItem) 1 else 0)
        scrollPosition = savedInstanceState?.getInt(SCROLL_POSITION, scrollPosition) ?: scrollPosition
        // Restores only into a non-empty list, placing the row 16 dp from the top.
        if (scrollPosition > -1 && !isEmpty()) scrollToPosition(scrollPosition, dpToPx(16))
    }

    /**
     * Returns the failure instead of throwing it, so the caller's own state saving can continue.
     */
    fun saveInstanceState(outState: Bundle): Throwable? = try {
        outState.putInt(SCROLL_POSITION, scrollPosition)
        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        log(6, t)
        t
    }

    /**
     * Chooses one of four paths. Stale data makes it refresh. Items that are present while loading
     * or refreshing are left alone, with an optional rebind. With loadsCacheAfterLayout, it marks
     * the list as loading and waits for layout. Otherwise it loads the cache at once.
     */
    fun onResume() {
        try {
            // Shows the cached items or placeholders, sets the empty view from the current state,
            // and reports the load to the cache hook.
            fun loadCache(view: RecyclerView = recyclerView) {
                setItems()
                emptyView?.visibility = if (showsEmptyView && isEmpty() && !isLoading) View.VISIBLE else View.GONE
                // Staggered grids with more than one span that loaded before layout get one extra
                // full rebind 100 ms after the view is laid out.
                if (!loadsCacheAfterLayout && spanCount > 1 && isStaggeredGrid) {
                    view.onLaidOut(fragment) {
                        delayedOnUiThread(100L) { notifyDataSetChanged() }
                    }
                }
                AppHooks.recyclerCache?.onItemsLoaded(this)
            }

            if (refreshOnResume) refresh()
            else if (!isEmpty() && !isIdle) {
                if (notifiesOnResume) notifyDataSetChanged()
            } else if (loadsCacheAfterLayout) {
                // Keeps the empty view and isIdle from treating the list as finished before the
                // delayed load runs.
                isLoading = true
                onLaidOut { loadCache(it) }
            } else loadCache()
            // Also reached after the refresh branch, so a pending resume is cleared whichever
            // branch ran.
            resumePending = false
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
    }

    /**
     * Stops the indicator and stores the current position, which createView and saveInstanceState
     * use later.
     */
    fun onPause() {
        setRefreshing(false)
        scrollPosition = currentPosition
        val view: View? = refreshLayout
        if (view != null) {
            // Clears the refresh layout's drawing cache and stops any running animation on it.
            view.destroyDrawingCache()
            view.clearAnimation()
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Waits for the next global layout so that the rebuilt manager and adapter see the new
        // size.
        if (!isFragmentInactive) recyclerView.onGlobalLayout(fragment) { recreateLayoutManager(true) }
    }

    /**
     * Runs in three stages, each in its own try, so a failure in one stage still lets the later
     * stages release the adapter, listeners and image loads.
     */
    @Suppress("UNCHECKED_CAST")
    fun onDestroyView() {
        try {
            // Detaches nested recyclers and clears the back-reference of every attached holder, so
            // holders kept in the pool do not point at this recycler.
            for (holder in recyclerView.children.map { recyclerView.getChildViewHolder(it) }) {
                (holder as? RecyclerItemHolder<T>)?.let {
                    it.detachNestedRecycler()
                    it.recycler = null
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
        try {
            // The implementing class itself may be the ScreenFragment or ToolbarActivity, and each
            // removes lift-on-scroll through its own members.
            if (this is ScreenFragment) with(this as ScreenFragment) { view?.removeLiftOnScroll(true) }
            else if (this is ToolbarActivity) removeLiftOnScroll(true)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
        try {
            adapter = null
            layoutManager = null
            emptyView?.setOnClickListener(null)
            refreshLayout?.setOnRefreshListener(null)
            // Cancels every image load that used the default tag, the recycler view's hash code,
            // as loadImage applies when no tag is given.
            picasso.cancelTag(recyclerView.hashCode())
            recyclerView.clearOnScrollListeners()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
    }

    /**
     * Points the existing adapter back at this recycler, then restores the listeners and the
     * layout manager for the current view.
     */
    @Suppress("UNCHECKED_CAST")
    fun reattach() {
        (adapter as? RecyclerAdapter<T>)?.recycler = this
        attachScrollListeners()
        recreateLayoutManager()
    }

    fun onItemClick(v: View, position: Int) {
    }

    fun onItemLongClick(v: View, position: Int) {
    }

    // Refreshing ---------------------------------------------------------------------------------------------------------

    override fun onRefresh() = refresh()

    /**
     * Starts the indicator and stores the cache's recorded time for dataKey as lastUpdate before
     * fetching. A recorded 0 makes lastUpdate read Long.MAX_VALUE.
     */
    fun refresh() {
        setRefreshing()
        lastUpdate = getDataAge()
        fetchItems()
    }

    /**
     * An inactive fragment does not fetch; setting the age to 0 makes isDataTooOld true, so the
     * next refreshIfNeeded or resume loads the data.
     */
    fun reload() {
        if (!isFragmentInactive) refresh()
        else updateDataAge(age = 0L)
    }

    /**
     * Stale data is reloaded. Fresh data is shown from the cache on an active screen. On an
     * inactive screen, it only records that a resume is pending.
     */
    fun refreshIfNeeded() {
        if (needsRefresh(dataKey)) reload()
        else if (!isFragmentInactive) {
            setItems()
            onItemsSet()
        } else resumePending = true
    }

    /**
     * Hides the indicator and unlocks refreshMutex from a coroutine launched on scope; an inactive
     * fragment is left unchanged.
     */
    fun cancelRefresh() {
        if (!isFragmentInactive) {
            setRefreshing(false)
            scope.launchSafely {
                if (refreshMutex.isLocked) refreshMutex.unlock()
            }
        }
    }

    /**
     * The indicator changes inside a coroutine on scope, not directly in the caller.
     */
    fun setRefreshing(refreshing: Boolean = true) {
        scope.launchSafely {
            refreshLayout?.isRefreshing = refreshing
        }
    }

    /**
     * Ends a refresh: a screen list that keeps its items at hand ([RecyclerScreenFragment.getItemsOrNull], such as a
     * cache the load filled) shows them, the list no longer loads and the refresh indicator goes away. Lists without
     * them have set what they loaded themselves.
     */
    @Suppress("UNCHECKED_CAST")
    fun finishRefresh() {
        (this as? RecyclerScreenFragment<T>)?.getItemsOrNull()?.let { setItems(it) }
        // After these two steps, isIdle holds unless the refresh layout is enabled and its
        // indicator is still spinning.
        isLoading = false
        setRefreshing(false)
    }

    /** Replaces the items with [cachedItems] without telling the adapter. */
    fun reloadItems() {
        // Copies first, so a cachedItems that returns the items list itself is not emptied by the
        // clear below before it is read back.
        val reloaded = cachedItems.toList()
        items.clear()
        items.addAll(reloaded)
    }

    /** Shows [cachedItems] again, e.g. after the items they come from changed. */
    fun refreshItems() = setItems(cachedItems)

    /** Shows [cachedItems] again, marks the data as fresh and ends the refresh. */
    fun reloadAndNotify() {
        setItems(cachedItems)
        updateDataAge()
        finishRefresh()
    }

    /** Shows the items cached under [key] again, now that they are current, without loading. */
    fun refreshFromCache(key: String = dataKey) {
        updateDataAge(key)
        setItems(cachedItems)
    }

    /** Marks the data cached under [key] as too old, so the next resume or check loads it again. */
    fun invalidateCache(key: String = dataKey) = updateDataAge(key, 0L)

    /** Rebinds every row, e.g. after a setting that changes how items look; a changed [spanCount] gets its layout manager made again. */
    fun refreshAdapter() {
        // A linear manager counts as one span. For example, spanCount 3 against a grid manager
        // with 2 spans rebuilds the manager, while equal counts only rebind.
        val m = layoutManager
        if (spanCount == ((m as? GridLayoutManager)?.spanCount ?: (m as? StaggeredGridLayoutManager)?.spanCount ?: 1)) notifyDataSetChanged()
        else recreateLayoutManager()
    }

    /** The size of the list in pixels: its laid out size, or the screen size before the first layout. */
    val recyclerSize: Point
        get() = if (recyclerView.width > 0) Point(recyclerView.width, recyclerView.height) else screenSizePx

    /** Rebinds every item row, e.g. after a change that affects how all items look. */
    fun notifyItemsChanged() = notifyItemRangeChanged(0, items.size)

    /** Appends [items] to the list. */
    fun addItems(items: Collection<T>) = add(this.items.size, items)

    /** Appends [items] without notifying the adapter; the caller reloads the data afterwards. */
    fun addItemsWithoutNotify(items: Collection<T>) {
        // Neither notifies the adapter nor changes isLoading.
        this.items.addAll(items)
    }

    /** Replaces the first item that [predicate] matches with [item]; false when none matches. */
    fun updateItem(item: T, predicate: (T) -> Boolean = { it == item }): Boolean = replaceWith(item, predicate)

    /** Rebinds the row of the item at [position]. */
    fun updateItem(position: Int) {
        // Takes an index into items; notifyItemChanged converts it to the adapter position.
        notifyItemChanged(position)
    }

    /** Shows the host's progress dialog, e.g. while a change to the list is sent. */
    fun showProgress() {
        // A ScreenFragment host shows the dialog itself; otherwise the toolbar activity does, if
        // there is one.
        val screen = fragment as? ScreenFragment
        if (screen != null)
            screen.showProgress(null as String?)
        else
            toolbarActivity?.showProgress(null as String?)
    }

    /** Dismisses the host's progress dialog; true when one was showing. */
    fun hideProgress(): Boolean =
        (fragment as? ScreenFragment)?.hideProgress() ?: toolbarActivity?.hideProgress() ?: false

    /**
     * Without an argument, it shows placeholders in placeholder mode and cachedItems otherwise.
     * Null marks the list as loading and fills it with the placeholders, or leaves it empty when
     * there are none. A collection replaces the items and ends loading. Both paths run in a
     * coroutine on scope and notify the adapter after releasing loadMutex.
     */
    fun setItems(items: Collection<T>? = if (usesPlaceholders) null else cachedItems) {
        if (items == null) {
            isLoading = true
            scope.launchSafely {
                loadMutex.withLock {
                    this@Recycler.items.clear()
                    placeholders?.let { this@Recycler.items.addAll(it) }
                }
                notifyDataSetChanged()
            }
        } else {
            scope.launchSafely {
                loadMutex.withLock {
                    this@Recycler.items.clear()
                    this@Recycler.items.addAll(items)
                }
                isLoading = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Reads the time recorded for dataKey in the cache hook, or 0 when no hook is installed.
     */
    fun getDataAge(dataKey: String = this.dataKey): Long = AppHooks.recyclerCache?.getMaxAge(dataKey) ?: 0L

    /** Whether the data stored under [dataKey] must be fetched again; by default when it is too old. */
    fun needsRefresh(dataKey: String): Boolean = isDataTooOld(dataKey)

    /**
     * Compares now against the recorded time plus the allowed age. For example, a time of
     * 1,000,000 ms with the default hour of 3,600,000 ms is stale after 4,600,000 ms. Without a
     * hook, both parts fall back to 0 plus an hour, so the data always counts as too old.
     */
    fun isDataTooOld(dataKey: String = this.dataKey): Boolean {
        return System.currentTimeMillis() > getDataAge(dataKey) +
                (AppHooks.recyclerCache?.getCacheAge(dataKey) ?: DEFAULT_DATA_AGE)
    }

    /**
     * Records the current time by default; passing 0 marks the data as stale.
     */
    fun updateDataAge(dataKey: String = this.dataKey, age: Long = System.currentTimeMillis()) {
        AppHooks.recyclerCache?.setCacheAge(dataKey, age)
    }

    // Scrolling ----------------------------------------------------------------------------------------------------------

    val firstCompletelyVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findFirstCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findFirstCompletelyVisibleItemPositions(null).minOrNull() ?: -1
            else -> -1
        }

    /**
     * These four positions are adapter positions, so headers count. Staggered managers report one
     * position per span: the first uses the minimum and the last the maximum. An empty result or
     * another manager type gives -1.
     */
    val firstVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findFirstVisibleItemPositions(null).minOrNull() ?: -1
            else -> -1
        }

    val lastCompletelyVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findLastCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastCompletelyVisibleItemPositions(null).maxOrNull() ?: -1
            else -> -1
        }

    val lastVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
            else -> -1
        }

    /** The first completely visible position, or the middle of the visible range when there is none */
    val currentPosition: Int
        get() {
            // With nothing completely visible, it takes the midpoint, rounded up. For example,
            // first 4 and last 9 give ceil(6.5) = 7. When nothing is visible, both are -1 and the
            // result is -1.
            var position = firstCompletelyVisiblePosition
            if (position <= -1) {
                val first = firstVisiblePosition
                position = ceil((lastVisiblePosition + first) / 2.0).toInt()
            }
            return position
        }

    /**
     * Takes an adapter position. With an offset, only linear and staggered managers scroll, and
     * other managers ignore the call. The flag set above for targets past 0 is cleared in a
     * further onUiThread block queued after the scroll.
     */
    fun scrollToPosition(viewPosition: Int, offset: Int? = null) {
        if (viewPosition > 0 && !isFragmentInactive) isScrollingToPosition = true
        onUiThread {
            if (viewPosition > -1 && !isFragmentInactive) {
                try {
                    if (offset != null) {
                        when (val manager = layoutManager) {
                            is LinearLayoutManager -> manager.scrollToPositionWithOffset(viewPosition, offset)
                            is StaggeredGridLayoutManager -> manager.scrollToPositionWithOffset(viewPosition, offset)
                        }
                    } else recyclerView.scrollToPosition(viewPosition)
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    log(5, t)
                }
            } else isScrollingToPosition = false
            if (viewPosition > 0) onUiThread { isScrollingToPosition = false }
        }
    }

    /**
     * Sets isScrollingToPosition for targets past 0 and clears it in a queued onUiThread block, as
     * scrollToPosition does; scroll failures are logged.
     */
    fun smoothScrollToPosition(viewPosition: Int) {
        if (viewPosition > -1 && !isFragmentInactive) {
            if (viewPosition > 0) isScrollingToPosition = true
            try {
                recyclerView.smoothScrollToPosition(viewPosition)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(5, t)
            }
            if (viewPosition > 0) onUiThread { isScrollingToPosition = false }
        }
    }

    /**
     * For an empty list with no headers and no empty row, lastIndex -1 converts to -1, so nothing
     * scrolls.
     */
    fun scrollToEnd() = smoothScrollToPosition(getViewPosition(items.lastIndex))

    /**
     * Clearing all scroll listeners also removes the lift listener, which is added back only for a
     * non-screen host or a screen the user can see.
     */
    fun attachScrollListeners() {
        val view = try {
            recyclerView
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log(2, t)
            return
        }
        view.clearOnScrollListeners()
        view.addOnScrollListener(scrollListener)
        val screen = fragment as? ScreenFragment
        if (screen == null || screen.isUserVisible) addLiftOnScroll()
    }

    /** Lifts the app bar or elevates the shadow view while the list is not scrolled to the top */
    fun addLiftOnScroll() {
        if (!liftOnScroll) return
        if (liftOnScrollListener == null && !isFragmentInactive) {
            liftOnScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val canScrollVertically = recyclerView.canScrollVertically(-1)
                    // The activity lifts its own bar only when it lifts and does not use a screen
                    // app bar. In every other case, the screen's host is asked to lift, then the
                    // parent screen's host. The first lift view found in up to three screen levels
                    // gets the matching elevation.
                    val activityLifts = toolbarActivity?.liftsAppBar() == true
                    val usesScreenAppBar = toolbarActivity?.usesScreenAppBar()
                    if (activityLifts && usesScreenAppBar == false) {
                        toolbarActivity?.setAppBarLifted(canScrollVertically)
                    }
                    if (!activityLifts || usesScreenAppBar == true) {
                        val screen = fragment as? ScreenFragment
                        if (screen != null) {
                            if (screen.parentHost?.liftAppBar(canScrollVertically) != true) {
                                screen.parentScreen?.parentHost?.liftAppBar(canScrollVertically)
                            }
                            val shadow = screen.liftView ?: screen.parentScreen?.liftView
                            ?: screen.parentScreen?.parentScreen?.liftView
                            shadow?.elevation = if (canScrollVertically) appBarElevation() else 0f
                        }
                    }
                }
            }
        }
        if (!isFragmentInactive) {
            // Runs the listener once with zero deltas so the bar matches the current scroll state
            // straight away.
            val error = try {
                recyclerView.addOnScrollListener(liftOnScrollListener!!)
                liftOnScrollListener?.onScrolled(recyclerView, 0, 0)
                val screen = fragment as? ScreenFragment
                if (screen != null) {
                    val shadow = screen.liftView ?: screen.parentScreen?.liftView
                    if (shadow != null && shadow.id == R.id.vListShadow) shadow.visibility = View.VISIBLE
                }
                null
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(6, t)
                t
            }
            // Dropping a listener that failed to attach lets the next call build a new one.
            if (error != null) liftOnScrollListener = null
        }
    }

    /**
     * Reapplies the current lift state without a scroll event, for example after the host's bar
     * changed.
     */
    fun updateLiftOnScroll() {
        if (!isFragmentInactive) liftOnScrollListener?.onScrolled(recyclerView, 0, 0)
    }

    /**
     * Except on destroy, it leaves the bar lifted and the shadow elevated. The listener object is
     * kept, so a later addLiftOnScroll reuses it; only destruction discards it. When there is no
     * listener, the early return skips the rest.
     */
    fun removeLiftOnScroll(fromOnDestroy: Boolean = false) {
        if (!fromOnDestroy) {
            toolbarActivity?.updateAppBarShadow()
            val screen = fragment as? ScreenFragment
            if (screen != null) {
                if (screen.parentHost?.liftAppBar(true) != true) {
                    screen.parentScreen?.parentHost?.liftAppBar(true)
                }
                val shadow = screen.liftView ?: screen.parentScreen?.liftView
                shadow?.elevation = appBarElevation()
            }
        }
        try {
            val view = recyclerView
            view.removeOnScrollListener(liftOnScrollListener ?: return)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }
        if (fromOnDestroy) liftOnScrollListener = null
    }

    /**
     * Runs the block after the next layout, which onLaidOut ties to the fragment; an inactive
     * fragment never registers it.
     */
    fun onLaidOut(onLayout: (RecyclerView) -> Unit) {
        if (!isFragmentInactive) recyclerView.onLaidOut(fragment) { onLayout(it) }
    }

    fun requestLayout() {
        // Skipped during a layout pass and before the first layout.
        if (!isFragmentInactive && !isComputingLayout && recyclerView.isLaidOut) recyclerView.requestLayout()
    }

    /** Runs the block now, or retries shortly after while the recycler view is computing a layout */
    fun runWhenNotComputingLayout(block: Recycler<T>.() -> Unit) {
        // Retries every 10 ms until layout ends. The weak reference keeps the posted retry from
        // holding the recycler alive, so a collected recycler drops the block. An inactive
        // fragment drops it at once, and failures inside the block are only logged.
        if (isFragmentInactive) return
        if (isComputingLayout) {
            val ref = WeakReference(this)
            recyclerView.postDelayed({ ref.get()?.runWhenNotComputingLayout(block) }, 10L)
        } else {
            try {
                block()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(6, t)
            }
        }
    }

    // Item changes -------------------------------------------------------------------------------------------------------

    fun add(position: Int, item: T) {
        addOrRemove(position, item)
    }

    /**
     * Without a position, the item goes to the top of the list.
     */
    fun add(item: T) = add(0, item)

    fun add(position: Int, items: Collection<T>) = insertItems(position, items)

    /** Inserts [items] at [position] and tells the adapter; screens that page or group items hook in here. */
    fun insertItems(position: Int, items: Collection<T>) {
        // An empty collection does nothing. Filling a list that had no items, headers or footers,
        // or inserting any full-span item, rebinds everything, because neighbouring spans may
        // shift. Otherwise it sends one range insert plus a span check. A position outside items
        // throws from addAll.
        if (items.isEmpty()) return
        val size = this.items.size
        this.items.addAll(position, items)
        if (size == 0 && headerCount == 0 && footerCount == 0 || items.any { isFullSpan(it) }) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(position, items.size)
            updateSpans(position)
        }
    }

    fun add(items: Collection<T>) = add(this.items.size, items)

    /**
     * Returns null without changing anything when the position is outside items.
     */
    fun remove(position: Int): T? = addOrRemove(position, null)

    /**
     * An item not in the list gives index -1 and therefore null.
     */
    fun remove(item: T): T? = remove(items.indexOf(item))

    fun removeFirst(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)?.let { remove(it) }

    /**
     * Filters a snapshot first, then removes each match one at a time, with one adapter
     * notification per removal.
     */
    fun removeAll(predicate: (T) -> Boolean): List<T> = items.filter(predicate).map { remove(it)!! }.toList()

    /**
     * A position outside items throws from the list before any notification.
     */
    fun set(position: Int, item: T): T {
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * Only the first item the predicate matches is replaced; the rest stay as they are.
     */
    fun replaceWith(item: T, predicate: (T) -> Boolean): Boolean {
        val existing = items.firstOrNull(predicate)
        if (existing != null) {
            set(items.indexOf(existing), item)
            return true
        }
        return false
    }

    fun replaceWithOrAdd(item: T, addToPosition: Int = 0, predicate: (T) -> Boolean) {
        if (!replaceWith(item, predicate)) add(addToPosition, item)
    }

    /**
     * Moves the matched item to the target and replaces it. For example, a match at 3 moved to 0
     * is removed at 3 and added at 0, followed by a move 3→0 and a change at 0. A single-item list
     * is always set at 0.
     */
    fun updateTo(item: T, moveToPosition: Int = 0, predicate: (T) -> Boolean): Boolean {
        val existing = items.firstOrNull(predicate) ?: return false
        if (items.size == 1) set(0, item)
        else {
            val index = items.indexOf(existing)
            if (index == moveToPosition) set(moveToPosition, item)
            else {
                items.removeAt(index)
                items.add(moveToPosition, item)
                notifyItemMoved(index, moveToPosition)
                notifyItemChanged(moveToPosition)
            }
        }
        return true
    }

    /**
     * The result is inverted from updateTo: true only when the item was added, and false when an
     * existing item was updated.
     */
    fun updateToOrAdd(item: T, moveOrAddToPosition: Int = 0, predicate: (T) -> Boolean): Boolean {
        return if (updateTo(item, moveOrAddToPosition, predicate)) false
        else {
            add(moveOrAddToPosition, item)
            true
        }
    }

    /**
     * Adds the item at the position, or removes the item at the position when [item] is null, and notifies the
     * adapter in the cheapest way that keeps full span items laid out correctly
     */
    private fun addOrRemove(position: Int, item: T?): T? {
        // An insertion at a negative position or past the end appends: size 5 with position 9
        // gives index 5. A removal outside the list returns null and does nothing.
        val remove = item == null
        if (remove && (position < 0 || items.size <= position)) return null
        val index = if (!remove && (position < 0 || items.size < position)) items.size else position
        val showedEmptyItem = showsEmptyItem
        if (!remove) items.add(index, item!!)
        // Uses a full rebind when removing the last remaining item, when inserting the first item
        // into a list without an empty row, or when inserting a full-span item. It also does so
        // when, with several spans, a full-span item sits in the next spanCount places. For
        // example, spanCount 2 with an insert at 3 checks items 4 and 5.
        val notifyAll = (if (remove) items.size == 1
        else !showedEmptyItem && items.size == 1 && !hasEmptyItem || isFullSpan(item!!)) ||
                spanCount > 1 && index < items.size - 1 &&
                (index + 1..min(items.size - 1, spanCount + index)).any { isFullSpan(it) }
        var result = item
        var notifyPrevious = false
        if (remove) {
            // Removing a full-span item after the first in a grid rebinds the item before it
            // instead of checking spans.
            notifyPrevious = !notifyAll && spanCount > 1 && position > 0 && isFullSpan(index)
            result = items.removeAt(index)
        }
        if (notifyAll) notifyDataSetChanged()
        else {
            if (remove) notifyItemRemoved(index) else notifyItemInserted(index)
            // The empty item is not in items, so crossing between empty and non empty needs its
            // own notification. When it appears, passing -1 works because getViewPosition adds
            // headerCount and the empty item offset, which lands on the empty item's slot. When it
            // goes, it sits just after the row inserted above.
            if (showsEmptyItem != showedEmptyItem) {
                if (remove) notifyItemInserted(-1) else notifyViewRangeRemoved(headerCount + 1, 1)
            }
            if (notifyPrevious) notifyItemChanged(index - 1) else updateSpans(index)
        }
        // Only removals are reported to the cache hook.
        if (remove) AppHooks.recyclerCache?.onItemRemoved(this)
        return result
    }

    /** Refreshes the item before [position] when a full span item may have moved the spans around it */
    private fun updateSpans(position: Int): Throwable? = try {
        // Only grids, and only positions after the first, can move a neighbour's span. The first
        // visible adapter position is turned into an item index, and failures are returned instead
        // of thrown.
        if (spanCount > 1 && position > 0) {
            val firstVisible = getItemPosition(firstVisiblePosition)
            // The scan always starts at the first item. The previous cell is refreshed only when it
            // sits below the first visible item.
            if (position > firstVisible && (0..position).any { isFullSpan(it) }) {
                notifyItemChanged(position - 1)
            }
        }
        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        log(3, t)
        t
    }

    // Adapter notifications ----------------------------------------------------------------------------------------------

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataSetChanged(updateAppBarShadow: Boolean = false) {
        // The app bar shadow update and the layout request run only after the full rebind.
        runWhenNotComputingLayout {
            adapter?.notifyDataSetChanged()
            if (updateAppBarShadow) toolbarActivity?.updateAppBarShadow()
            if (requestsLayoutOnChange) requestLayout()
        }
    }

    fun notifyItemChanged(position: Int) = notifyViewChanged(getViewPosition(position))

    fun notifyItemChanged(position: Int, payload: Any) = notifyViewChanged(getViewPosition(position), payload)

    fun notifyItemChanged(item: T) = notifyItemChanged(items.indexOf(item))

    fun notifyItemChanged(item: T, payload: Any) = notifyItemChanged(items.indexOf(item), payload)

    /**
     * Takes an index into items; a layout request follows only when requestsLayoutOnChange is set.
     */
    fun notifyItemInserted(position: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemInserted(getViewPosition(position))
            if (requestsLayoutOnChange) requestLayout()
        }
    }

    fun notifyItemRemoved(position: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRemoved(getViewPosition(position))
            if (requestsLayoutOnChange) requestLayout()
        }
    }

    /**
     * Both indexes are converted to adapter positions; the move is only announced, since the list
     * itself is reordered by the caller.
     */
    fun notifyItemMoved(fromPosition: Int, toPosition: Int) =
        notifyViewMoved(getViewPosition(fromPosition), getViewPosition(toPosition))

    /** Shows the item at [fromPosition] moved to [toPosition]; the caller keeps [items] in that order. */
    fun moveItem(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)

    /** Tells the adapter that [count] items were inserted at [position]. */
    fun notifyItemsInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

    /** Rebinds every item shown with [viewType]. */
    fun reloadAndNotifyType(viewType: Int) {
        // Sends one change notification per matching index, not one range.
        items.indices.filter { getItemViewType(it) == viewType }.forEach { notifyItemChanged(it) }
    }

    /** Shows the items again from the data at hand (the cache), without fetching. */
    fun reloadData() = setItems()

    /** Rebinds every shown row. */
    fun refreshView() = notifyDataSetChanged()

    /** True once items were loaded: real items are shown, or the data has a time stamp. */
    fun isDataLoaded(): Boolean = items.isNotEmpty() && !isShowingPlaceholders || dataTimestamp > 0L

    /**
     * The start is converted to an adapter position, and the count stays as given; the same holds
     * for the insert and remove ranges below.
     */
    fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) =
        notifyViewRangeChanged(getViewPosition(positionStart), itemCount)

    fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) =
        notifyViewRangeInserted(getViewPosition(positionStart), itemCount)

    fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) =
        notifyViewRangeRemoved(getViewPosition(positionStart), itemCount)

    /**
     * The notifyView* methods take adapter positions as they are and do not convert them.
     */
    fun notifyViewChanged(viewPosition: Int) {
        runWhenNotComputingLayout { adapter?.notifyItemChanged(viewPosition) }
    }

    fun notifyViewChanged(viewPosition: Int, payload: Any) {
        runWhenNotComputingLayout { adapter?.notifyItemChanged(viewPosition, payload) }
    }

    fun notifyViewMoved(fromPosition: Int, toPosition: Int) {
        runWhenNotComputingLayout { adapter?.notifyItemMoved(fromPosition, toPosition) }
    }

    fun notifyViewRangeChanged(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout { adapter?.notifyItemRangeChanged(viewPositionStart, count) }
    }

    fun notifyViewRangeInserted(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRangeInserted(viewPositionStart, count)
            if (requestsLayoutOnChange) requestLayout()
        }
    }

    fun notifyViewRangeRemoved(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRangeRemoved(viewPositionStart, count)
            if (requestsLayoutOnChange) requestLayout()
        }
    }

    // Images -------------------------------------------------------------------------------------------------------------

    fun cancelImageLoad(target: ImageView) {
        picasso.cancelRequest(target)
    }

    /** Cancels the image loads that were started with [tag]. */
    fun cancelImageRequest(tag: Any) {
        picasso.cancelTag(tag)
    }

    /**
     * The other image loaders follow this shape. Nothing loads while the fragment is inactive. The
     * tag defaults to the view's hash code, which onDestroyView cancels. The modification can
     * adjust the request. A progress view, a callback only, or neither picks how the result is
     * delivered.
     */
    fun <C> loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        if (isFragmentInactive) return
        val creator = request(resourceId).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, creator)
        if (progress != null) creator.loadInto(target, progress, caller, callback)
        else if (callback != null) creator.loadInto(target, caller, callback)
        else creator.into(target)
    }

    /**
     * Passes this recycler as the caller, so callbacks receive the recycler itself.
     */
    fun loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(resourceId, target, progress, tag, this, modification, callback)

    /**
     * For calls that always modify the request and show no progress view.
     */
    fun <C> loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)? = null
    ) = loadImage(resourceId, target, null, tag, caller, modification, callback)

    fun loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(resourceId, target, tag, this, modification, callback)

    fun <C> loadImage(
        uri: Uri?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        if (isFragmentInactive) return
        val screen = fragment as? ScreenFragment
        // Loads at high priority unless the screen, or its parent screen, sits in a host and is
        // not visible to the user. For example, a hidden tab's list loads at normal priority.
        val priority = if (screen != null) {
            if (screen.parentHost == null || screen.isUserVisible) {
                val parent = screen.parentScreen
                if (parent == null || parent.parentHost == null || parent.isUserVisible) Picasso.Priority.HIGH
                else Picasso.Priority.NORMAL
            } else Picasso.Priority.NORMAL
        } else Picasso.Priority.HIGH
        val creator = request(uri, priority).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, creator)
        if (progress != null) creator.loadInto(target, progress, caller, callback)
        else if (callback != null) creator.loadInto(target, caller, callback)
        else creator.into(target)
    }

    fun loadImage(
        uri: Uri?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, progress, tag, this, modification, callback)

    fun <C> loadImage(
        uri: Uri?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, null, tag, caller, modification, callback)

    fun loadImage(
        uri: Uri?,
        target: ImageView,
        tag: Any? = null,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, tag, this, modification, callback)

    fun <C> loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        if (isFragmentInactive) return
        val creator = request(file).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, creator)
        if (progress != null) creator.loadInto(target, progress, caller, callback)
        else if (callback != null) creator.loadInto(target, caller, callback)
        else creator.into(target)
        // A null file still goes through the request; the progress view is then hidden.
        if (file == null && progress != null) progress.visibility = View.INVISIBLE
    }

    fun loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(file, target, progress, tag, this, modification, callback)

    fun <C> loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)? = null
    ) = loadImage(file, target, null, tag, caller, modification, callback)

    fun loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(file, target, tag, this, modification, callback)

    fun <C> loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        if (isFragmentInactive) return
        // A null or blank string is replaced by a fixed non-empty string before the request is
        // built.
        val url = uri?.takeIf { it.trim().isNotEmpty() } ?: "INVALID"
        val screen = fragment as? ScreenFragment
        val priority = if (screen != null) {
            if (screen.parentHost == null || screen.isUserVisible) {
                val parent = screen.parentScreen
                if (parent == null || parent.parentHost == null || parent.isUserVisible) Picasso.Priority.HIGH
                else Picasso.Priority.NORMAL
            } else Picasso.Priority.NORMAL
        } else Picasso.Priority.HIGH
        val creator = requestOf(url, priority).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, creator)
        if (progress != null) creator.loadInto(target, progress, caller, callback)
        else if (callback != null) creator.loadInto(target, caller, callback)
        else creator.into(target)
    }

    fun loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, progress, tag, this, modification, callback)

    fun <C> loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, null, tag, caller, modification, callback)

    fun loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        modification: (Recycler<T>, RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadImage(uri, target, tag, this, modification, callback)

    /**
     * The time is passed with the path to pick the frame; the tag, modification and delivery work
     * as in loadImage.
     */
    fun <C> loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        if (isFragmentInactive) return
        val creator = videoThumbnailRequest(path, time).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, creator)
        if (progress != null) creator.loadInto(target, progress, caller, callback)
        else if (callback != null) creator.loadInto(target, caller, callback)
        else creator.into(target)
    }

    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadVideoThumbnail(path, target, progress, time, tag, this, modification, callback)

    fun <C> loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((C, Boolean) -> Unit)? = null
    ) = loadVideoThumbnail(path, target, null, time, tag, caller, modification, callback)

    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        modification: ((Recycler<T>, RequestCreator) -> Unit)? = null,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) = loadVideoThumbnail(path, target, time, tag, this, modification, callback)

    /**
     * The special view types are negative, so they stay apart from VIEW_TYPE_ITEM and from other
     * non-negative types a list may use.
     */
    companion object {
        const val VIEW_TYPE_EMPTY = -4
        const val VIEW_TYPE_LOADING = -3
        const val VIEW_TYPE_HEADER = -2
        const val VIEW_TYPE_FOOTER = -1
        const val VIEW_TYPE_ITEM = 0
        // Pool size used when setMaxRecycledViews gets no count.
        const val DEFAULT_MAX_RECYCLED_VIEWS = 20
        // Bundle key for the scroll position in saveInstanceState and createView.
        const val SCROLL_POSITION = "scroll_position"

        /** The default amount of time after which cached data is considered too old */
        val DEFAULT_DATA_AGE = TimeUnit.HOURS.toMillis(1L)

        /** Runs a layout manager's layout pass, swallowing the known recycler view inconsistency crashes */
        fun onLayoutChildren(superOnLayoutChildren: () -> Unit) {
            // Decides by exception type and message which layout failures are logged and absorbed.
            // An IndexOutOfBoundsException is absorbed only if its message mentions
            // "inconsistency", or both "invalid" and "position", ignoring case.
            // IllegalStateException and IllegalArgumentException are always absorbed. An
            // InflateException passes only with "WebView" or "<unknown>", and a
            // NullPointerException only with "LayoutInflater". A ClassCastException is logged as
            // an error and rethrown, and every other throwable is rethrown. An absorbed failure
            // ends that layout pass early.
            try {
                superOnLayoutChildren()
            } catch (e: IndexOutOfBoundsException) {
                warn(e)
                val message = e.message
                if (message == null || !message.contains("inconsistency", true)
                    && (!message.contains("invalid", true) || !message.contains("position", true))
                ) throw e
            } catch (e: IllegalStateException) {
                warn(e)
            } catch (e: IllegalArgumentException) {
                warn(e)
            } catch (e: InflateException) {
                warn(e)
                val message = e.message
                if (message == null || !message.contains("WebView", true) && !message.contains("<unknown>", true)) {
                    throw e
                }
            } catch (e: NullPointerException) {
                warn(e)
                val message = e.message
                if (message == null || !message.contains("LayoutInflater", true)) throw e
            } catch (e: ClassCastException) {
                logError(e)
                throw e
            } catch (e: Throwable) {
                warn(e)
                throw e
            }
        }
    }
}
