/*
 * An abstract dialog fragment that shows a RecyclerView list by filling in the Recycler interface,
 * whose shared code drives loading, scrolling and the adapter through the state fields and hooks
 * declared here. Views are looked up lazily by id, and the list is backed by the items list. Edits
 * to items become view notifications after mapping each index through getViewPosition. Lifecycle
 * callbacks reach both DialogScreenFragment and Recycler, but the Recycler side is skipped while
 * isFragmentInactive, except in onDestroyView. A subclass must supply getLayoutResId and, unless
 * it overrides createViewHolder, onCreateViewHolder.
 */
package com.dorderio.core.fragment

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getToolbarElevation
import com.dorderio.core.base.recycler.EmptyStateHolder
import com.dorderio.core.base.recycler.EmptyStateHolder.PlaceholderUtils.clearText
import com.dorderio.core.base.recycler.EmptyStateHolder.PlaceholderUtils.showEmptyText
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import com.dorderio.businesscards.R

abstract class RecyclerDialogFragment<T : Any> : DialogScreenFragment(), Recycler<T> {

    /**
     * Written by the lastUpdate setter below.
     */
    override var dataTimestamp: Long = 0

    override var isLoading = false

    var loadingMore = false

    /**
     * Without the rename, the JVM setter would be setRefreshing(Boolean), the same signature as
     * the setRefreshing call in refreshFromNetwork.
     */
    @set:JvmName("assignRefreshing")
    var refreshing = false

    /** Shows or lifts the title divider while the list is scrolled. */
    var dividerScrollListener: RecyclerView.OnScrollListener? = null

    final override var liftOnScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Starts at -1, the same value as RecyclerView.NO_POSITION.
     */
    final override var scrollPosition = -1

    final override var isScrollingToPosition = false

    final override var resumePending = false

    override lateinit var smoothScroller: RecyclerView.SmoothScroller

    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    final override val loadMutex: Mutex = Mutex()
    override val refreshMutex: Mutex = Mutex()

    /**
     * Backing list for set, remove and add, which change it and then notify the adapter.
     */
    final override val items: MutableList<T> = ArrayList()

    private val recyclerViewOrNull: RecyclerView? by FragmentLazyView(this, R.id.rv)

    /**
     * The !! throws NullPointerException when no R.id.rv view is found, so read this only while
     * the fragment's view exists.
     */
    override val recyclerView: RecyclerView get() = recyclerViewOrNull!!

    override val refreshLayout: SwipeRefreshLayout? by FragmentLazyView(this, R.id.srl, true)

    override val emptyView: View? by FragmentLazyView(this, R.id.bRefresh, true)

    var selectedPosition = RecyclerView.NO_POSITION

    open val toolbarDivider: View? by FragmentLazyView(this, R.id.vDividerTitle, true)

    // Stores into timestamp while reading keeps the shared default
    override var lastUpdate: Long
        get() = super<Recycler>.lastUpdate
        set(value) {
            dataTimestamp = value
        }

    final override val hostActivity: Activity?
        get() = activity

    val hostToolbarActivity: ToolbarActivity?
        get() = toolbarActivity

    final override val fragment: Fragment
        get() = this

    final override val inflater: LayoutInflater
        get() = layoutInflater

    override val scope: CoroutineScope
        get() = lifecycleScope

    val isSheet: Boolean
        get() = dialogType == DialogScreenFragment.Type.SHEET

    open val screenName: String
        get() = name

    /**
     * A nonzero layoutRes wins; otherwise the choice follows showsRefreshButton, e.g. layoutRes 0
     * with showsRefreshButton() true gives fragment_list_with_refresh_button.
     */
    override val layoutId: Int
        get() = layoutRes.takeIf { it != 0 } ?: if (showsRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_list

    open val defaultItems: List<T>
        get() = emptyList()

    /** Whether the user has the paid plan, for lists that mark paid items. */
    open val isPro: Boolean
        get() = false

    /**
     * Ignores position and returns the host activity's accent color for every row.
     */
    open fun getHighlightColor(position: Int): Int = accentColor(hostActivity)

    open fun isFullWidth(viewType: Int): Boolean = false

    open fun hasHeader(): Boolean = false

    override fun createAdapter(): RecyclerView.Adapter<RecyclerItemHolder<T>> = RecyclerAdapter(this)

    /**
     * True only while the fragment is resumed and isFragmentInactive is false.
     */
    open fun isActive(): Boolean = isResumed && !isFragmentInactive

    /**
     * This dialog's list is always offset by 0.
     */
    open fun getToolbarOffset(view: View): Float {
        return 0f
    }

    override val emptyItemLayout: Int get() = R.layout.item_empty

    open fun getScrollOffset(): Int = -4

    open fun getQuery(): String = ""

    override val headerCount: Int get() = 0

    override val spanCount: Int get() = 1

    open fun hasFooter(): Boolean = false

    @get:StringRes
    override val emptyMessageRes: Int get() = R.string.no_results

    /**
     * Maps the index in items to an adapter position with getViewPosition before notifying. The
     * range methods below do the same with their start index.
     */
    override fun notifyItemChanged(position: Int) {
        notifyViewChanged(getViewPosition(position))
    }

    override val isSelectable: Boolean get() = false

    open fun isSelected(item: T): Boolean = false

    open fun isDraggable(position: Int): Boolean = false

    override fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) {
        notifyViewRangeChanged(getViewPosition(positionStart), itemCount)
    }

    /**
     * 44 dp, converted to whole pixels for the current display.
     */
    open fun getEstimatedItemHeight(viewType: Int): Int = dpToPixelsInt(44)

    /**
     * -1 is ViewGroup.LayoutParams.MATCH_PARENT.
     */
    open fun getItemLayoutWidth(viewType: Int): Int = -1

    /**
     * New items go to the front, at index 0.
     */
    override fun add(item: T) {
        add(0, item)
    }

    /**
     * setUpScrollListener comes second because it only attaches its listener when hasActiveView is
     * true.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        createView(savedInstanceState)
        setUpScrollListener()
    }

    open fun hasFixedSize(): Boolean = true

    open fun isScrolling(): Boolean = false

    override val isStaggeredGrid: Boolean get() = false

    override fun getSectionTitle(position: Int): String? = null

    /** Items that can be shown without loading, or null when there are none. */
    open fun getItemsOrNull(): List<T>? = null

    override val cachedItems: List<T>
        get() = getItemsOrNull() ?: emptyList()

    /** Shows the items at hand while the list refreshes, as the screen lists' refresh does, then reloads them. */
    override fun fetchItems() {
        reloadData()
        refreshFromNetwork()
    }

    /** Reloads the items; by default shows [getItemsOrNull] again. */
    open fun refreshFromNetwork() {
        setItems(getItemsOrNull() ?: emptyList())
        // The data age is updated after the new items are set and before the refresh indicator is
        // stopped.
        updateDataAge()
        setRefreshing(false)
    }

    /**
     * onItemsSet calls notifyLayoutDone, which by default calls onItemsUpdated. Subclasses can
     * hook either step.
     */
    override fun onItemsSet() = notifyLayoutDone()

    /** Runs after the items were set. */
    open fun notifyLayoutDone() = onItemsUpdated()

    /** Layout of the items of [viewType]. */
    abstract fun getLayoutResId(viewType: Int): Int

    override fun getLayoutId(viewType: Int): Int = getLayoutResId(viewType)

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = createEmptyViewHolder(v, viewType)

    /**
     * Delegates to onCreateViewHolder, which throws IllegalStateException unless a subclass
     * overrides it.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = onCreateViewHolder(v, viewType)

    /** Holder of the items of [viewType]; dialogs that override [createViewHolder] itself need none. */
    open fun onCreateViewHolder(v: View, viewType: Int): ItemViewHolder =
        throw IllegalStateException("${javaClass.simpleName} has no view holder for view type $viewType")

    open fun getPlaceholderItems(): List<T>? = null

    open fun isHorizontal(): Boolean = false

    override fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) {
        notifyViewRangeInserted(getViewPosition(positionStart), itemCount)
    }

    open fun onItemsUpdated() {}

    /**
     * Calls getItemsOrNull on each check through cachedItems.
     */
    open fun hasCachedItems(): Boolean = cachedItems.isNotEmpty()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super<DialogScreenFragment>.onConfigurationChanged(newConfig)

        // The fragment handles the change first; the Recycler part runs only while the fragment is
        // active.
        if (!isFragmentInactive)
            super<Recycler>.onConfigurationChanged(newConfig)
    }

    override fun onDestroyView() {
        // Recycler's teardown runs first and, unlike the other callbacks, does not check
        // isFragmentInactive.
        super<Recycler>.onDestroyView()
        super<DialogScreenFragment>.onDestroyView()
    }

    override fun onPause() {
        if (!isFragmentInactive)
            // The Recycler pauses before the fragment does, the reverse of the order in onResume.
            super<Recycler>.onPause()

        super<DialogScreenFragment>.onPause()
    }

    override fun onRefresh() {
        // A swipe-to-refresh on an inactive fragment does nothing.
        if (!isFragmentInactive)
            reload()
    }

    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        if (!isFragmentInactive)
            super<Recycler>.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<DialogScreenFragment>.onSaveInstanceState(outState)

        if (!isFragmentInactive)
            saveInstanceState(outState)
    }

    override fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) {
        notifyViewRangeRemoved(getViewPosition(positionStart), itemCount)
    }

    override val footerCount: Int get() = 0

    @get:Dimension
    override val spacing: Int get() = 0

    override fun remove(item: T): T? = remove(items.indexOf(item))

    override val showsEmptyView: Boolean get() = true

    /**
     * The position must be a valid index in items, or the lookup throws IndexOutOfBoundsException.
     */
    open fun isSelectedAt(position: Int): Boolean = isSelected(items[position])

    override fun set(position: Int, item: T): T {
        // MutableList.set returns the replaced item, which this method hands back after notifying
        // the row.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    open fun getItemLayoutHeight(viewType: Int): Int = -2

    /**
     * True even for an empty placeholder list; only null counts as none.
     */
    open fun hasPlaceholders(): Boolean = getPlaceholderItems() != null

    // Shows the title divider, or lifts it, once the list is scrolled away from the top
    open fun setUpScrollListener() {
        // Builds the listener only once, unless a subclass has assigned its own.
        if (dividerScrollListener == null && hasActiveView) {
            dividerScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(-1) is true when content lies above the top edge, i.e.
                    // the list has been scrolled down.
                    val canScrollUp = recyclerView.canScrollVertically(-1)
                    val divider = toolbarDivider

                    // The title divider view toggles between visible and invisible. A different
                    // view supplied by an override of toolbarDivider gets the toolbar elevation
                    // instead.
                    if (divider != null && divider.id == R.id.vDividerTitle)
                        divider.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
                    else if (divider != null)
                        divider.elevation = if (canScrollUp) getToolbarElevation() else 0f
                }
            }
        }

        if (hasActiveView) {
            // Each call while the view is active adds the listener to the current RecyclerView.
            // This keeps it attached after the view is recreated.
            recyclerView.addOnScrollListener(dividerScrollListener!!)
            // A zero-distance call sets the divider for the current scroll state before any
            // scrolling happens.
            dividerScrollListener?.onScrolled(recyclerView, 0, 0)
        }
    }

    open fun isReversed(): Boolean = false

    open fun showsRefreshButton(): Boolean = false

    open fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    /**
     * Default holder for rows that createDefaultViewHolder builds.
     */
    open fun createEmptyViewHolder(v: View, viewType: Int): ViewHolder = EmptyViewHolder(v)

    override fun getItemViewType(position: Int): Int = 0

    /**
     * Row that shows the empty-state text from R.id.tvEmpty and blanks it while loading.
     */
    inner class EmptyViewHolder(v: View) : ViewHolder(v), EmptyStateHolder {

        override val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvEmpty)!! }

        /**
         * Uses EmptyStateHolder's onPositionChanged rather than the one from the holder base
         * class.
         */
        override fun onPositionChanged(position: Int) = super<EmptyStateHolder>.onPositionChanged(position)

        /** Nothing is said while the list loads. */
        override fun showLoading() = clearText()

        /**
         * Shows the empty text again when loading ends.
         */
        override fun hideLoading() = showEmptyText()

        open fun clear() {
            textView.text = null
        }

        override fun bind(position: Int, item: T) {}
    }

    /**
     * Base for rows that do not hold an item; they pass holdsItem = false.
     */
    abstract inner class ViewHolder(v: View) : ItemViewHolder(v, false) {

        init {
            // Runs once per holder, as each row view is created, so the fragment can adjust that
            // row's margins.
            this@RecyclerDialogFragment.fixOutOfBoundsViewMarginFor(v)
        }

        override fun bind(position: Int, item: T) {}
    }

    /** Holder of a row that holds no item, such as a footer or an add button. */
    abstract inner class NoItemViewHolder(v: View) : ViewHolder(v)

    /**
     * Binds every holder to this fragment as its Recycler. By default the holder holds an item.
     */
    abstract inner class ItemViewHolder(v: View, holdsItem: Boolean = true) :
        RecyclerItemHolder<T>(this@RecyclerDialogFragment, v, holdsItem)
}
