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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.recycler.EmptyStateHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.recycler.ScrollListenerHost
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

    override lateinit var scroller: RecyclerView.SmoothScroller

    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override var scrollOffset = 0L

    override var loading: Boolean = false

    override var scrolling: Boolean = false

    override var alwaysElevateToolbar: Boolean = false

    override var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * lifecycleScope is cancelled when the activity is destroyed, so loading coroutines launched
     * here never outlive it.
     */
    override val coroutineScope: CoroutineScope = lifecycleScope

    override val updateMutex = Mutex()

    override val loadMutex = Mutex()

    override val items = mutableListOf<T>()

    override val recyclerView: RecyclerView by bind(R.id.rv)

    override val swipeRefresh: SwipeRefreshLayout? by bindOptional(R.id.srl)
    override val emptyView: View? by bindOptional(R.id.bRefresh)

    override var selectedPosition = -1

    /** Reads through the default implementation, but stores new values in [scrollOffset]. */
    final override var savedScrollOffset: Long
        get() = super<Recycler>.savedScrollOffset
        set(value) {
            // Writes go to scrollOffset, but reads go through the Recycler default, so a stored
            // value is only seen as far as that default reads scrollOffset.
            scrollOffset = value
        }

    override val activity4: Activity? get() = this
    override val toolbarActivity: ToolbarActivity get() = this
    override val layoutInflater2: LayoutInflater get() = layoutInflater

    override val fragment: Fragment? get() = null

    override val emptyResId: Int get() = R.layout.item_empty

    override val previousItems: List<T>? get() = null
    override val pendingItems: List<T>? get() = null

    override fun getLayoutId(): Int =
        if (showRefreshButton()) R.layout.activity_list_with_refresh_button else R.layout.activity_list

    @CallSuper
    override fun onCreateView(savedInstanceState: Bundle?) {
        setupRecyclerView(savedInstanceState)
        setupEmptyView()
    }

    override fun refreshToolbarState() {
        super.refreshToolbarState()
        // Let the scroll listener re-evaluate the current scroll state
        scrollListener?.onScrolled(recyclerView, 0, 0)
    }

    override fun shouldElevateToolbar(): Boolean =
        super.shouldElevateToolbar() || alwaysElevateToolbar || recyclerView.canScrollVertically(-1)

    /**
     * A content container, when the layout has one, is preferred over the bare list.
     */
    override fun getMainContentView(): View? = getContentContainer() ?: recyclerView

    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        // The activity's own listeners are rebuilt before those of any nested hosts.
        forEachScrollListenerHost(ScrollListenerHost::recreateScrollListeners)
    }

    /**
     * Hidden activities never refresh, whatever the Recycler default decides.
     */
    override fun shouldRefresh(): Boolean = visibleToUser && super<Recycler>.shouldRefresh()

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
        saveRecyclerState(outState)
    }

    override fun onDestroy() {
        // The list is detached and its view torn down before super.onDestroy(), so this runs while
        // the activity is not yet destroyed.
        detach(true)
        onDestroyView()
        super.onDestroy()
    }

    override fun onRefresh() {
        refresh()
    }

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
        notifyViewChanged(toViewPosition(itemPosition))
    }

    override fun notifyItemRangeChanged(itemPosition: Int, count: Int) {
        notifyViewRangeChanged(toViewPosition(itemPosition), count)
    }

    override fun notifyItemRangeInserted(itemPosition: Int, count: Int) {
        notifyViewRangeInserted(toViewPosition(itemPosition), count)
    }

    override fun notifyItemRangeRemoved(itemPosition: Int, count: Int) {
        notifyViewRangeRemoved(toViewPosition(itemPosition), count)
    }

    override fun isSelectable(item: T): Boolean = false

    /**
     * Takes an item position, not an adapter position, and throws if it is outside items.
     */
    override fun isSelectableAt(position: Int): Boolean = isSelectable(items[position])

    override fun hasPendingItems(): Boolean = pendingItems != null

    override fun getDefaultItems(): List<T> = emptyList()

    override fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    override fun createViewHolder(v: View, viewType: Int): BaseViewHolder = EmptyViewHolder(v)

    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun getItemViewType(position: Int) = 0

    override fun getProgressColor(viewType: Int): Int = accentColor(activity4)

    /**
     * Given in dp, so the pixel size scales with screen density.
     */
    override fun getProgressSize(viewType: Int): Int = dpToPixelsInt(44)

    /**
     * -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
     */
    override fun getItemWidth(viewType: Int): Int = -1

    /**
     * -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    override fun getItemHeight(viewType: Int): Int = -2

    override fun getEmptyViewType(): Int = -4

    override fun getSpanCount(): Int = 1

    override fun getHeaderCount(): Int = 0

    override fun getFooterCount(): Int = 0

    @Dimension
    override fun getItemSpacing(): Int = 0

    @StringRes
    override fun getEmptyMessageRes(): Int = R.string.no_results

    override fun getCacheKey(): String = ""

    override fun getSectionTitle(position: Int): String? = null

    override val logTag: String get() = javaClass.simpleName

    override fun isFullSpan(position: Int): Boolean = false

    override fun isSticky(position: Int): Boolean = false

    override fun isStaggeredGrid(): Boolean = false

    override fun isHorizontal(): Boolean = false

    override fun isReversed(): Boolean = false

    override fun hasFixedSize(): Boolean = false

    override fun isSwipeable(): Boolean = false

    override fun isPaginated(): Boolean = false

    override fun isSearchable(): Boolean = false

    override fun isDraggable(): Boolean = false

    override fun showRefreshButton(): Boolean = false

    override fun isAutoLoad(): Boolean = true

    override fun useStableIds(): Boolean = true

    override fun onItemsLoaded() {}

    abstract inner class RecyclerItemHolder(v: View, holdsItem: Boolean = true) :
            RecyclerViewHolder<T>(this@RecyclerActivity, v, holdsItem)

    abstract inner class BaseViewHolder(v: View) : RecyclerItemHolder(v, false) {
        init {
            // Runs once for every holder created, before it is first bound.
            this@RecyclerActivity.fixOutOfBoundsViewMargin(v)
        }

        override fun bind(position: Int, item: T) {}
    }

    open inner class EmptyViewHolder(v: View) : BaseViewHolder(v), EmptyStateHolder {
        override val textView: TextView by bind(R.id.tvEmpty)

        override fun bindEmptyState(position: Int) = super<EmptyStateHolder>.bindEmptyState(position)

        override fun onRecycled() {
            // Clears the message so a reused holder never shows stale text before it is bound
            // again.
            textView.text = null
        }

        override fun hideLoading() = super<EmptyStateHolder>.hideLoading()

        override fun bind(position: Int, item: T) {}
    }
}
