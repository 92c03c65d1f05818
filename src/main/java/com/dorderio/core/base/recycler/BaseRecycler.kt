package com.dorderio.core.base.recycler

import android.view.View
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.screenWidth
import com.dorderio.businesscards.R
import kotlinx.coroutines.sync.Mutex

/**
 * Base implementation of [Recycler] backed by a [RecyclerView].
 */
abstract class BaseRecycler<T>(final override val recyclerView: RecyclerView) : Recycler<T> {

    final override var refreshLayout: SwipeRefreshLayout? = null
        protected set

    final override var emptyView: View? = null
        protected set

    /**
     * The smooth scroller of the view.
     */
    final override lateinit var smoothScroller: RecyclerView.SmoothScroller

    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    var isLoadingRetry: Boolean = false
        protected set

    var dataAgeLimit: Long = 0L

    var isLoadingMore: Boolean = false

    @set:JvmName("assignRefreshing")
    var isRefreshing: Boolean = false

    var isInitialLoad: Boolean = false

    final override var liftOnScrollListener: RecyclerView.OnScrollListener? = null

    var hasPendingItems: Boolean = false
        protected set

    final override val refreshMutex: Mutex = Mutex()

    final override val loadMutex: Mutex = Mutex()

    final override val items: MutableList<T> = ArrayList()

    /**
     * -1 means no scroll position has been recorded.
     */
    final override var scrollPosition: Int = -1

    final override var isLoading: Boolean = false

    final override var isScrollingToPosition: Boolean = false

    final override var resumePending: Boolean = false

    final override var dataTimestamp: Long = 0L

    /**
     * The default caps item width at the full screen width.
     */
    open fun getMaxItemWidth(position: Int): Int = screenWidth(recyclerView.context)

    override fun isFullSpan(position: Int): Boolean = false

    open val reverseLayout: Boolean
        get() = false

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    open fun getChildOffset(view: View): Float {
        return 0f
    }

    /** The layout used for empty view */
    override val emptyItemLayout: Int
        get() = R.layout.item_empty

    open val hasFooter: Boolean
        get() = false

    open val smallPadding: Int
        get() = -4

    override val emptyMessage: String
        get() = ""

    override val headerCount: Int
        get() = 0

    override val spanCount: Int
        get() = 1

    override val isStaggeredGrid: Boolean
        get() = false

    @get:StringRes
    override val emptyMessageRes: Int
        get() = R.string.no_results

    override fun notifyItemChanged(position: Int) {
        // Positions here index the items list; the conversion maps them to adapter positions, so
        // headers are accounted for.
        notifyViewChanged(getViewPosition(position))
    }

    open val isSelectionEnabled: Boolean
        get() = false

    open fun isSelectable(item: T): Boolean = false

    override fun isPositionHeader(position: Int): Boolean = false

    open val initialItems: List<T>
        get() = emptyList()

    override fun notifyItemRangeChanged(position: Int, itemCount: Int) {
        notifyViewRangeChanged(getViewPosition(position), itemCount)
    }

    /**
     * Rows are at least 44dp tall by default, converted to pixels for the current density.
     */
    open fun getMinItemHeight(position: Int): Int = dpToPx(44)

    /**
     * Lays the items out horizontally: a nested list is a row (a carousel), set again after each layout-manager rebuild.
     */
    override fun updateLayoutManager() {
        super.updateLayoutManager()
        (layoutManager as? LinearLayoutManager)?.apply {
            // Overrides the base layout orientation; the list scrolls sideways.
            orientation = RecyclerView.HORIZONTAL
            // Prefetches 5 items ahead while scrolling, so a horizontal row can show its next
            // items before they come into view.
            initialPrefetchItemCount = 5
        }
    }

    /**
     * -1 is the layout-params value for match parent, so items fill the width unless overridden.
     */
    override fun getItemWidth(position: Int): Int = -1

    override fun add(item: T) {
        // Adding without a position always inserts at the front, so existing items shift down by
        // one.
        add(0, item)
    }

    override fun reload() {
        // Passing null to createView gives no saved state, so the list is rebuilt as if new before
        // resume loads data.
        createView(null)
        onResume()
    }

    open val loadsMoreOnScroll: Boolean
        get() = false

    open val hasHeader: Boolean
        get() = false

    override fun getSectionTitle(position: Int): String? = null

    open val savedItems: List<T>?
        get() = null

    override val cachedItems: List<T>
        get() = getItemsOrNull() ?: emptyList()

    /** Items that can be shown without loading, or null when there are none. */
    open fun getItemsOrNull(): List<T>? = itemsOrNull()

    /** The items of [getItemsOrNull], for lists that name them so. */
    open fun itemsOrNull(): List<T>? = null

    /** Whether the user has the paid plan, for lists that mark paid items. */
    open val isPro: Boolean
        get() = false

    /** Layout of the items of [viewType]; lists that override [getLayoutId] itself need none. */
    open fun getLayoutResId(viewType: Int): Int =
        throw IllegalStateException("${javaClass.simpleName} has no layout for view type $viewType")

    override fun getLayoutId(viewType: Int): Int = getLayoutResId(viewType)

    override fun fetchItems() = if (shouldRefresh()) refreshFromNetwork() else { refreshItems(); finishRefresh() }

    /** Reloads the items; by default shows [getItemsOrNull] again. */
    open fun refreshFromNetwork() {
        setItems(getItemsOrNull() ?: emptyList())
        updateDataAge()
        setRefreshing(false)
    }

    /** Runs after the items were set. */
    open fun notifyLayoutDone() = Unit

    open val isRefreshDisabled: Boolean
        get() = false

    open val logTag: String
        get() = javaClass.simpleName

    override fun notifyItemRangeInserted(position: Int, itemCount: Int) {
        notifyViewRangeInserted(getViewPosition(position), itemCount)
    }

    open fun onPostAdapterChange() {}

    /**
     * Refresh happens only when the data is older than the age limit, as judged by the staleness
     * check.
     */
    open fun shouldRefresh(): Boolean = isDataTooOld()

    override fun onRefresh() {
        refresh()
    }

    override fun notifyItemRangeRemoved(position: Int, itemCount: Int) {
        notifyViewRangeRemoved(getViewPosition(position), itemCount)
    }

    @get:Dimension
    open val columnWidth: Int
        get() = 0

    /**
     * An item not in the list gives an index of -1, which is passed straight to the positional
     * remove.
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    open val reloadDataOnResume: Boolean
        get() = true

    open fun updateDataAgeLimit(value: Long) {
        dataAgeLimit = value
    }

    /**
     * Throws if position is outside the items list.
     */
    open fun isSelectableAt(position: Int): Boolean = isSelectable(items[position])

    /**
     * Replaces the item at [position] and notifies the adapter.
     */
    override fun set(position: Int, item: T): T {
        // Throws if position is outside the items list; the adapter is notified only after the
        // swap succeeds.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * -2 is the layout-params value for wrap content, so item height follows its content.
     */
    override fun getItemHeight(position: Int): Int = -2

    open val hasCachedItems: Boolean
        get() = cachedItems.isNotEmpty()

    open val showsDividers: Boolean
        get() = false

    open fun isSwipeEnabled(): Boolean = false

    open fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun getItemViewType(position: Int): Int = 0

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = createEmptyViewHolder(v, viewType)

    open fun createEmptyViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = createEmptyHolder(v, viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = createItemViewHolder(v, viewType)

    /** Holder of the item rows of [viewType]; lists that override [createViewHolder] itself need none. */
    open fun createItemViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> =
        throw IllegalStateException("${javaClass.simpleName} has no view holder for view type $viewType")

    override fun onItemClick(v: View, position: Int) = onViewAttachedTo(v, position)

    /** Handles a tap on the item row [v] at [position]. */
    open fun onViewAttachedTo(v: View, position: Int) {}

    /** Rows without an item (the empty state) get a holder that shows nothing of its own. */
    open fun createEmptyHolder(v: View, viewType: Int): RecyclerItemHolder<T> = RecyclerAdapter.EmptyViewHolder(this, v)

    override fun onItemsSet() = notifyLayoutDone()
}
