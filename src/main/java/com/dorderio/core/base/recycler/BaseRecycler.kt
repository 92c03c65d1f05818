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
    final override lateinit var scroller: RecyclerView.SmoothScroller

    final override var spanSizeLookupOrNull: GridLayoutManager.SpanSizeLookup? = null

    final override var isLoadingRetry: Boolean = false
        protected set

    final override var dataAgeLimit: Long = 0L

    final override var isLoadingMore: Boolean = false

    final override var isRefreshing: Boolean = false

    final override var isInitialLoad: Boolean = false

    final override var onScrollListener: RecyclerView.OnScrollListener? = null

    final override var hasPendingItems: Boolean = false
        protected set

    final override val updateMutex: Mutex = Mutex()

    final override val loadMutex: Mutex = Mutex()

    final override val items: MutableList<T> = ArrayList()

    /**
     * -1 means no scroll position has been recorded.
     */
    final override var scrollPosition: Int = -1

    /**
     * The default caps item width at the full screen width.
     */
    override fun getMaxItemWidth(position: Int): Int = screenWidth(context)

    override fun isFullSpan(position: Int): Boolean = false

    override val reverseLayout: Boolean
        get() = false

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    override fun getChildOffset(view: View): Float {
        super.getChildOffset(view)
        return 0f
    }

    /** The layout used for empty view */
    override val emptyResId: Int
        get() = R.layout.item_empty

    override val hasFooter: Boolean
        get() = false

    override val smallPadding: Int
        get() = -4

    override val emptyText: String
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
        notifyAdapterItemChanged(toAdapterPosition(position))
    }

    override val isSelectionEnabled: Boolean
        get() = false

    override fun isSelectable(item: T): Boolean = false

    override fun isPositionHeader(position: Int): Boolean = false

    override val initialItems: List<T>
        get() = emptyList()

    override fun notifyItemRangeChanged(position: Int, itemCount: Int) {
        notifyAdapterItemRangeChanged(toAdapterPosition(position), itemCount)
    }

    /**
     * Rows are at least 44dp tall by default, converted to pixels for the current density.
     */
    override fun getMinItemHeight(position: Int): Int = dpToPx(44)

    /**
     * Lays the items out horizontally.
     */
    override fun reset() {
        super.reset()
        (layoutManager as? LinearLayoutManager)?.apply {
            // Overrides the base layout orientation; the list scrolls sideways once reset.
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

    fun reload() {
        // Passing null to setup gives no saved state, so the list is rebuilt as if new before
        // resume loads data.
        setup(null)
        onResume()
    }

    override val loadsMoreOnScroll: Boolean
        get() = false

    override val hasHeader: Boolean
        get() = false

    override fun getSectionTitle(position: Int): String? = null

    override val savedItems: List<T>?
        get() = null

    override val cachedItems: List<T>?
        get() = null

    override val isRefreshDisabled: Boolean
        get() = false

    override val logTag: String
        get() = javaClass.simpleName

    override fun notifyItemRangeInserted(position: Int, itemCount: Int) {
        notifyAdapterItemRangeInserted(toAdapterPosition(position), itemCount)
    }

    override fun onPostAdapterChange() {}

    /**
     * Refresh happens only when the data is older than the age limit, as judged by the staleness
     * check.
     */
    override fun shouldRefresh(): Boolean = isDataStale()

    override fun onRefresh() {
        refreshData()
    }

    override fun notifyItemRangeRemoved(position: Int, itemCount: Int) {
        notifyAdapterItemRangeRemoved(toAdapterPosition(position), itemCount)
    }

    override val itemCountOffset: Int
        get() = 0

    @get:Dimension
    override val columnWidth: Int
        get() = 0

    /**
     * An item not in the list gives an index of -1, which is passed straight to the positional
     * remove.
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    override val reloadDataOnResume: Boolean
        get() = true

    override fun updateDataAgeLimit(value: Long) {
        dataAgeLimit = value
    }

    /**
     * Throws if position is outside the items list.
     */
    override fun isSelectableAt(position: Int): Boolean = isSelectable(items[position])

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

    override val hasCachedItems: Boolean
        get() = cachedItems != null

    override val showsDividers: Boolean
        get() = false

    override val isSwipeEnabled: Boolean
        get() = false

    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun getItemViewType(position: Int): Int = 0
}
