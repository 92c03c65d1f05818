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

    final override var timestamp: Long = 0

    final override var loading = false

    final override var loadingMore = false

    final override var refreshing = false

    final override var scrollListener: RecyclerView.OnScrollListener? = null

    final override lateinit var scroller: RecyclerView.SmoothScroller

    final override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    final override val loadMutex: Mutex = Mutex()
    final override val adapterMutex: Mutex = Mutex()

    final override val items: MutableList<T> = ArrayList()

    override val recyclerView: RecyclerView by FragmentLazyView(this, R.id.rv)

    override val refreshLayout: SwipeRefreshLayout? by FragmentLazyView(this, R.id.srl, true)

    override val refreshButton: View? by FragmentLazyView(this, R.id.bRefresh, true)

    final override var selectedPosition = RecyclerView.NO_POSITION

    open val toolbarDivider: View? by FragmentLazyView(this, R.id.vDividerTitle, true)

    // Stores into timestamp while reading keeps the shared default
    final override var lastUpdated: Long
        get() = super<Recycler>.lastUpdated
        set(value) {
            timestamp = value
        }

    final override val hostActivity: Activity?
        get() = activity

    final override val hostToolbarActivity: ToolbarActivity?
        get() = toolbarActivity

    final override val fragment: Fragment
        get() = this

    final override val inflater: LayoutInflater
        get() = layoutInflater

    final override val coroutineScope: CoroutineScope
        get() = lifecycleScope

    final override val isSheet: Boolean
        get() = dialogType == DialogScreenFragment.Type.SHEET

    override val screenName: String
        get() = name

    override val layoutId: Int
        get() = if (showsRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_list

    override val defaultItems: List<T>
        get() = emptyList()

    override fun getHighlightColor(position: Int): Int = accentColor(hostActivity)

    override fun isFullWidth(viewType: Int): Boolean = false

    override fun hasHeader(): Boolean = false

    override fun createAdapter(): RecyclerView.Adapter<RecyclerItemHolder<T>> = RecyclerAdapter(this)

    /**
     * A list in a dialog that is not resumed never counts as active, whatever the shared check
     * says.
     */
    override fun isActive(): Boolean = isResumed && super<Recycler>.isActive()

    /**
     * The shared offset logic still runs, but this dialog's list is always offset by 0.
     */
    override fun getToolbarOffset(view: View): Float {
        super<Recycler>.getToolbarOffset(view)
        return 0f
    }

    override fun getEmptyLayoutId(): Int = R.layout.item_empty

    override fun getScrollOffset(): Int = -4

    override fun getQuery(): String = ""

    override fun getHeaderCount(): Int = 0

    override fun getSpanCount(): Int = 1

    override fun hasFooter(): Boolean = false

    @StringRes
    override fun getEmptyTextId(): Int = R.string.no_results

    /**
     * Item positions are converted to adapter positions before notifying, so header rows are
     * accounted for.
     */
    override fun notifyItemChanged(position: Int) {
        notifyAdapterItemChanged(toAdapterPosition(position))
    }

    override fun isSelectable(): Boolean = false

    override fun isSelected(item: T): Boolean = false

    override fun isDraggable(position: Int): Boolean = false

    override fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) {
        notifyAdapterItemRangeChanged(toAdapterPosition(positionStart), itemCount)
    }

    /**
     * 44dp in pixels, for example 88 on a screen with density 2.
     */
    override fun getEstimatedItemHeight(viewType: Int): Int = dpToPixelsInt(44)

    /**
     * -1 equals MATCH_PARENT, so rows span the width.
     */
    override fun getItemLayoutWidth(viewType: Int): Int = -1

    /**
     * Items added without an index go to the front, at position 0.
     */
    override fun add(item: T) {
        add(0, item)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The recycler is set up before the listener, which reads recyclerView and calls it at
        // once.
        super<Recycler>.initRecycler(savedInstanceState)
        setUpScrollListener()
    }

    override fun hasFixedSize(): Boolean = true

    override fun isScrolling(): Boolean = false

    override fun isStaggered(): Boolean = false

    override fun getSectionTitle(position: Int): String? = null

    override fun getCachedItems(): List<T>? = null

    override fun getPlaceholderItems(): List<T>? = null

    override fun isHorizontal(): Boolean = false

    override fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) {
        notifyAdapterItemRangeInserted(toAdapterPosition(positionStart), itemCount)
    }

    override fun onItemsUpdated() {}

    override fun hasCachedItems(): Boolean = hasCache()

    /**
     * The dialog's handling runs first; Recycler work is skipped once the fragment is destroyed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super<DialogScreenFragment>.onConfigurationChanged(newConfig)

        if (!isDestroyed)
            super<Recycler>.onConfigurationChanged(newConfig)
    }

    /**
     * Recycler teardown runs while the dialog's view still exists, before the dialog's own
     * teardown.
     */
    override fun onDestroyView() {
        super<Recycler>.onDestroyView()
        super<DialogScreenFragment>.onDestroyView()
    }

    /**
     * Recycler pause work runs before the dialog pauses; on resume the order is reversed.
     */
    override fun onPause() {
        if (!isDestroyed)
            super<Recycler>.onPause()

        super<DialogScreenFragment>.onPause()
    }

    override fun onRefresh() {
        if (!isDestroyed)
            reload()
    }

    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        if (!isDestroyed)
            super<Recycler>.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<DialogScreenFragment>.onSaveInstanceState(outState)

        if (!isDestroyed)
            onSaveState(outState)
    }

    override fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) {
        notifyAdapterItemRangeRemoved(toAdapterPosition(positionStart), itemCount)
    }

    override fun getFooterCount(): Int = 0

    @Dimension
    override fun getItemSpacing(): Int = 0

    /**
     * indexOf gives -1 for an item not in the list, and that -1 is passed on to the index
     * overload.
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    override fun showsEmptyView(): Boolean = true

    override fun isSelectedAt(position: Int): Boolean = isSelected(items[position])

    /**
     * ArrayList.set throws for a position outside 0 until items.size.
     */
    override fun set(position: Int, item: T): T {
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * -2 equals WRAP_CONTENT, so rows take the height of their content.
     */
    override fun getItemLayoutHeight(viewType: Int): Int = -2

    override fun hasPlaceholders(): Boolean = getPlaceholderItems() != null

    // Shows the title divider, or lifts it, once the list is scrolled away from the top
    override fun setUpScrollListener() {
        // The listener is built only once and only while a view exists; later calls reuse the same
        // instance.
        if (scrollListener == null && hasActiveView) {
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // A direction of -1 asks whether the list can still scroll toward its top,
                    // meaning it is not at the top yet.
                    val canScrollUp = recyclerView.canScrollVertically(-1)
                    val divider = toolbarDivider

                    // The stock title divider is shown or hidden; a divider with another id has
                    // its elevation raised instead, and it sits flat at the top of the list.
                    if (divider != null && divider.id == R.id.vDividerTitle)
                        divider.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
                    else if (divider != null)
                        divider.elevation = if (canScrollUp) getToolbarElevation() else 0f
                }
            }
        }

        if (hasActiveView) {
            recyclerView.addOnScrollListener(scrollListener!!)
            // Runs the listener once by hand so the divider matches the current scroll position
            // before the user scrolls at all.
            scrollListener?.onScrolled(recyclerView, 0, 0)
        }
    }

    override fun isReversed(): Boolean = false

    override fun showsRefreshButton(): Boolean = false

    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun createEmptyViewHolder(v: View, viewType: Int): ViewHolder = EmptyViewHolder(v)

    override fun getItemViewType(position: Int): Int = 0

    inner class EmptyViewHolder(v: View) : ViewHolder(v), EmptyStateHolder {

        /**
         * Looked up once on first use; the holder is only touched from the UI thread.
         */
        override val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvEmpty) }

        override fun clear() {
            textView.text = null
        }

        override fun bind(position: Int, item: T) {}
    }

    /**
     * Rows of this type hold no item, and their margins are fixed as soon as the row is created.
     */
    abstract inner class ViewHolder(v: View) : ItemViewHolder(v, false) {

        init {
            this@RecyclerDialogFragment.fixOutOfBoundsViewMargin(v)
        }

        override fun bind(position: Int, item: T) {}
    }

    abstract inner class ItemViewHolder(v: View, holdsItem: Boolean = true) :
        RecyclerItemHolder<T>(this@RecyclerDialogFragment, v, holdsItem)
}
