package com.dorderio.core.activity

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.recycler.EmptyStateHolder
import com.dorderio.core.base.recycler.EmptyStateHolder.PlaceholderUtils.clearText
import com.dorderio.core.base.recycler.EmptyStateHolder.PlaceholderUtils.showEmptyText
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.businesscards.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * An activity that hosts a [RecyclerView] and implements [Recycler] on top of [ToolbarActivity].
 */
abstract class RecyclerActivity<T> :
        ToolbarActivity(),
        Recycler<T> {

    override lateinit var smoothScroller: RecyclerView.SmoothScroller

    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    open var scrollOffset = 0L

    override var isLoading: Boolean = false

    open var scrolling: Boolean = false

    open var alwaysElevateToolbar: Boolean = false

    override var liftOnScrollListener: RecyclerView.OnScrollListener? = null

    override var scrollPosition = -1

    override var isScrollingToPosition = false

    override var resumePending = false

    override var dataTimestamp = 0L

    /**
     * lifecycleScope is cancelled when the activity is destroyed, so loading coroutines launched
     * here never outlive it.
     */
    override val scope: CoroutineScope get() = lifecycleScope

    override val refreshMutex = Mutex()

    override val loadMutex = Mutex()

    override val items = mutableListOf<T>()

    override val recyclerView: RecyclerView by bind(R.id.rv)

    override val refreshLayout: SwipeRefreshLayout? by bindOptional(R.id.srl)
    override val emptyView: View? by bindOptional(R.id.bRefresh)

    open var selectedPosition = -1

    /** Index of the item to start at, from the "index" extra; -1 when none was given. */
    open val initialIndex: Int
        get() = intent?.getIntExtra("index", -1) ?: -1

    /** Item position to scroll to once the items are set; -1 when none is pending. */
    var pendingScrollPosition = -1

    /** The scroll offset kept across a recreation, stored in [scrollOffset]. */
    var savedScrollOffset: Long
        get() = scrollOffset
        set(value) {
            scrollOffset = value
        }

    override val hostActivity: Activity? get() = this
    override val toolbarActivity: ToolbarActivity get() = this
    override val inflater: LayoutInflater get() = layoutInflater

    override val fragment: Fragment? get() = null

    override val emptyItemLayout: Int get() = R.layout.item_empty

    open val previousItems: List<T>? get() = null
    open val pendingItems: List<T>? get() = null

    override val layoutId: Int
        get() = if (showRefreshButton()) R.layout.activity_list_with_refresh_button else R.layout.activity_list

    @CallSuper
    override fun onCreateView(savedInstanceState: Bundle?) {
        createView(savedInstanceState)
    }

    /** The initial refresh starts once the activity's own onCreate has set up what the list shows. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (savedInstanceState == null && doInitialRefresh())
            refresh()
    }

    /** Whether the list is loaded once as soon as the activity is first created. */
    open fun doInitialRefresh(): Boolean = false

    override fun updateToolbarState() {
        super.updateToolbarState()
        // Let the scroll listener re-evaluate the current scroll state
        liftOnScrollListener?.onScrolled(recyclerView, 0, 0)
    }

    open fun shouldElevateToolbar(): Boolean =
        alwaysElevateToolbar || recyclerView.canScrollVertically(-1)

    /**
     * A content container, when the layout has one, is preferred over the bare list.
     */
    open fun getMainContentView(): View? = findViewById<View>(R.id.container) ?: recyclerView

    open fun recreateScrollListeners() {
        attachScrollListeners()
    }

    /**
     * Paused activities never refresh, whatever the data age says.
     */
    open fun shouldRefresh(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && isDataTooOld()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super<ToolbarActivity>.onConfigurationChanged(newConfig)
        super<Recycler>.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super<ToolbarActivity>.onResume()
        super<Recycler>.onResume()
    }

    override fun onPause() {
        // Pausing runs in reverse order to resuming: the list stops before the activity pauses,
        // and on resume the activity is ready before the list restarts.
        super<Recycler>.onPause()
        super<ToolbarActivity>.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Recycler state goes into the bundle after the activity's own state.
        saveInstanceState(outState)
    }

    override fun onDestroy() {
        // The list is detached and its view torn down before super.onDestroy(), so this runs while
        // the activity is not yet destroyed.
        removeLiftOnScroll(true)
        onDestroyView()
        super.onDestroy()
    }

    override fun onRefresh() {
        refresh()
    }

    override fun hideProgress(): Boolean = super<ToolbarActivity>.hideProgress()

    override fun add(item: T) {
        // New items are inserted at the front, at item position 0, not appended.
        add(0, item)
    }

    override fun remove(item: T): T? = remove(items.indexOf(item))

    override fun set(position: Int, item: T): T {
        // Throws IndexOutOfBoundsException for a position outside items, before any notification
        // is sent.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    // The item-based notifications convert to adapter positions first

    override fun notifyItemChanged(itemPosition: Int) {
        notifyViewChanged(getViewPosition(itemPosition))
    }

    override fun notifyItemRangeChanged(itemPosition: Int, count: Int) {
        notifyViewRangeChanged(getViewPosition(itemPosition), count)
    }

    override fun notifyItemRangeInserted(itemPosition: Int, count: Int) {
        notifyViewRangeInserted(getViewPosition(itemPosition), count)
    }

    override fun notifyItemRangeRemoved(itemPosition: Int, count: Int) {
        notifyViewRangeRemoved(getViewPosition(itemPosition), count)
    }

    open fun isSelectable(item: T): Boolean = false

    /**
     * Takes an item position, not an adapter position, and throws if it is outside items.
     */
    open fun isSelectableAt(position: Int): Boolean = isSelectable(items[position])

    open fun hasPendingItems(): Boolean = pendingItems != null

    open fun getDefaultItems(): List<T> = emptyList()

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = EmptyViewHolder(v)

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = EmptyViewHolder(v)

    /** Whether the user has the paid plan, for lists that mark paid items. */
    open val isPro: Boolean
        get() = false

    /** Layout of the items of [viewType]. */
    abstract fun getLayoutResId(viewType: Int): Int

    override fun getLayoutId(viewType: Int): Int = getLayoutResId(viewType)

    /** Items that can be shown without loading, or null when there are none. */
    open fun getItemsOrNull(): List<T>? = null

    override val cachedItems: List<T>
        get() = getItemsOrNull() ?: emptyList()

    override fun fetchItems() = refreshFromNetwork()

    /** Reloads the items; by default shows [getItemsOrNull] again. */
    open fun refreshFromNetwork() {
        setItems(getItemsOrNull() ?: emptyList())
        updateDataAge()
        setRefreshing(false)
    }

    override fun onItemsSet() {
        if (pendingScrollPosition > -1 && !isEmpty()) {
            scrollToPosition(pendingScrollPosition + headerCount)
            pendingScrollPosition = -1
        }
        notifyLayoutDone()
    }

    /** Runs after the items were set. */
    open fun notifyLayoutDone() = onItemsLoaded()

    open fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun getItemViewType(position: Int) = 0

    open fun getProgressColor(viewType: Int): Int = accentColor(hostActivity)

    /**
     * Given in dp, so the pixel size scales with screen density.
     */
    open fun getProgressSize(viewType: Int): Int = dpToPixelsInt(44)

    /**
     * -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
     */
    override fun getItemWidth(viewType: Int): Int = -1

    /**
     * -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    override fun getItemHeight(viewType: Int): Int = -2

    override val emptyViewType: Int get() = -4

    override val spanCount: Int get() = layoutSpanCount

    private var layoutSpanCount = 1

    /**
     * Lays the list out as a grid with as many columns as items of [viewType] fit across the
     * screen; items of full width give a plain list.
     */
    fun setupLayout(viewType: Int) {
        val itemWidth = getItemWidth(viewType)
        layoutSpanCount = if (itemWidth > 0) maxOf(1, resources.displayMetrics.widthPixels / itemWidth) else 1
        recreateLayoutManager()
    }

    override val headerCount: Int get() = 0

    override val footerCount: Int get() = 0

    @get:Dimension
    override val spacing: Int get() = 0

    @get:StringRes
    override val emptyMessageRes: Int get() = R.string.no_results

    open fun getCacheKey(): String = ""

    override fun getSectionTitle(position: Int): String? = null

    open val logTag: String get() = javaClass.simpleName

    override fun isFullSpan(position: Int): Boolean = false

    open fun isSticky(position: Int): Boolean = false

    override val isStaggeredGrid: Boolean get() = false

    open fun isHorizontal(): Boolean = false

    open fun isReversed(): Boolean = false

    open fun hasFixedSize(): Boolean = false

    open fun isSwipeable(): Boolean = false

    override val isPaginated: Boolean get() = false

    open fun isSearchable(): Boolean = false

    open fun isDraggable(): Boolean = false

    open fun showRefreshButton(): Boolean = false

    override val isAutoLoad: Boolean get() = true

    open fun useStableIds(): Boolean = true

    open fun onItemsLoaded() {}

    abstract inner class RecyclerItemHolder(v: View, holdsItem: Boolean = true) :
            RecyclerViewHolder<T>(this@RecyclerActivity, v, holdsItem)

    /** Holder of a list row; rows that show no item pass false for holdsItem. */
    abstract inner class Holder(v: View, holdsItem: Boolean = true) : RecyclerItemHolder(v, holdsItem)

    /** Holder of a list row, the usual base of an activity's holders. */
    abstract inner class ViewHolder(v: View, holdsItem: Boolean = true) : RecyclerItemHolder(v, holdsItem)

    /** Holder of a row with fixed content, which shows no item. */
    abstract inner class StaticHolder(v: View) : Holder(v, false) {
        override fun bind(position: Int, item: T) {}
    }

    abstract inner class BaseViewHolder(v: View) : RecyclerItemHolder(v, false) {
        init {
            // Runs once for every holder created, before it is first bound.
            this@RecyclerActivity.fixOutOfBoundsViewMarginFor(v)
        }

        override fun bind(position: Int, item: T) {}
    }

    open inner class EmptyViewHolder(v: View) : BaseViewHolder(v), EmptyStateHolder {
        override val textView: TextView by bind(R.id.tvEmpty)

        override fun onPositionChanged(position: Int) = super<EmptyStateHolder>.onPositionChanged(position)

        open fun bindEmptyState(position: Int) = onPositionChanged(position)

        open fun onRecycled() {
            // Clears the message so a reused holder never shows stale text before it is bound
            // again.
            textView.text = null
        }

        /** Nothing is said while the list loads. */
        override fun showLoading() = clearText()

        override fun hideLoading() = showEmptyText()

        override fun bind(position: Int, item: T) {}
    }
}
