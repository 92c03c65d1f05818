package com.dorderio.core.fragment

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.onLaidOut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * A screen that shows a list: the layout holds a RecyclerView (R.id.rv), and optionally a
 * SwipeRefreshLayout (R.id.srl) and a refresh button (R.id.bRefresh).
 *
 * Items that are at hand without loading come from [getItemsOrNull] and are shown on resume; a
 * refresh calls [fetchItems], which by default reloads them through [refreshFromNetwork]. Each
 * time items are set, [notifyLayoutDone] runs.
 */
abstract class RecyclerScreenFragment<T> : ScreenFragment(), Recycler<T> {

    override val layoutRes: Int
        get() = getLayoutId().takeIf { it != 0 } ?: R.layout.fragment_list

    override val recyclerView: RecyclerView
        get() = requireView().findViewById<RecyclerView>(R.id.rv)

    override val refreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.srl)

    override val emptyView: View?
        get() = view?.findViewById(R.id.bRefresh)

    override val fragment: Fragment
        get() = this

    override val hostActivity: Activity?
        get() = activity

    override val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    override val inflater: LayoutInflater
        get() = layoutInflater

    override val scope: CoroutineScope
        get() = lifecycleScope

    override val refreshMutex = Mutex()

    override val loadMutex = Mutex()

    override val items: MutableList<T> = ArrayList()

    override var scrollPosition = -1

    override var isLoading = false

    override var isScrollingToPosition = false

    override var resumePending = false

    override var dataTimestamp = 0L

    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override lateinit var smoothScroller: RecyclerView.SmoothScroller

    override var liftOnScrollListener: RecyclerView.OnScrollListener? = null

    /** Whether the user has the paid plan, for lists that mark paid items. */
    open val isPro: Boolean
        get() = false

    /** Whether the list marks paid items at all; lists without paid items turn this off. */
    open fun isProSupported(): Boolean = true


    /** Layout of the items of [viewType]. */
    abstract fun getLayoutResId(viewType: Int): Int

    override fun getLayoutId(viewType: Int): Int = getLayoutResId(viewType)

    /** Items that can be shown without loading, or null when there are none. */
    open fun getItemsOrNull(): List<T>? = null

    override val cachedItems: List<T>
        get() = getItemsOrNull() ?: emptyList()

    override fun fetchItems() = fetchItems(true)

    /** Loads the items; [refresh] is false when more items are appended. */
    open fun fetchItems(refresh: Boolean) = refreshFromNetwork()

    /** Reloads the items; by default shows [getItemsOrNull] again. */
    open fun refreshFromNetwork() {
        setItems(getItemsOrNull() ?: emptyList())
        updateDataAge()
        setRefreshing(false)
    }

    override fun onItemsSet() = notifyLayoutDone()

    /** Runs after the items were set. */
    open fun notifyLayoutDone() = Unit

    /** Empties the list. */
    override fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /** Runs [block] once the list is laid out, if it still holds an item at [position]. */
    fun whenLaidOut(position: Int, block: () -> Unit) {
        recyclerView.onLaidOut(this) {
            if (position < items.size)
                block()
        }
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<T> = EmptyHolder(v)

    override fun onCreateView(savedInstanceState: Bundle?) {
        createView(savedInstanceState)
    }

    override fun onResume() {
        super<ScreenFragment>.onResume()
        super<Recycler>.onResume()
    }

    override fun onPause() {
        super<Recycler>.onPause()
        super<ScreenFragment>.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super<ScreenFragment>.onConfigurationChanged(newConfig)
        super<Recycler>.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (view != null)
            saveInstanceState(outState)
    }

    override fun onDestroyView() {
        super<Recycler>.onDestroyView()
        super<ScreenFragment>.onDestroyView()
    }

    override fun refresh() = super<Recycler>.refresh()

    private var reloading = false

    private var reloadRefreshing = false

    private var itemsReloaded = false

    // A subclass's refresh may itself end in a reload (a paginated screen's refresh runs notifyLayoutDone, which
    // reloads): that inner reload fetches the items through the list's own refresh instead of starting over. A reload
    // that comes back from the load of a reload's refresh right after it reloaded the items (a device media picker's
    // load ends so) shows what it loaded and ends that refresh instead of loading again; a load that sets its items
    // itself has ended it, and every other reload loads again.
    override fun reload() {
        if (reloading) return super<Recycler>.refresh()
        if (reloadRefreshing && itemsReloaded) return finishRefresh()
        itemsReloaded = false
        reloading = true
        reloadRefreshing = !isFragmentInactive
        try {
            super<Recycler>.reload()
        } finally {
            reloading = false
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        if (!refreshing) reloadRefreshing = false
        super<Recycler>.setRefreshing(refreshing)
    }

    override fun setItems(items: Collection<T>?) {
        if (!reloading) reloadRefreshing = false
        super<Recycler>.setItems(items)
    }

    override fun reloadItems() {
        super<Recycler>.reloadItems()
        itemsReloaded = reloadRefreshing
    }

    override fun hideProgress(): Boolean = super<ScreenFragment>.hideProgress()

    override fun updateLiftOnScroll() {
        super<ScreenFragment>.updateLiftOnScroll()
        super<Recycler>.updateLiftOnScroll()
    }

    /** Holder of a list item. */
    abstract inner class ItemHolder(v: View, holdsItem: Boolean = true) :
        RecyclerItemHolder<T>(this@RecyclerScreenFragment, v, holdsItem)

    /** Holder of a list item, the usual base of a screen's holders. */
    abstract inner class BaseItemHolder(v: View) : ItemHolder(v)

    /** Holder of a row that shows no item. */
    inner class EmptyHolder(v: View) : ItemHolder(v, false) {
        override fun bind(position: Int, item: T) = Unit
    }

    /** Holder of a list row; rows that show no item pass false for holdsItem. */
    abstract inner class ViewHolder(v: View, holdsItem: Boolean = true) : ItemHolder(v, holdsItem) {
        override fun bind(position: Int, item: T) = Unit
    }

    /** Holder of a row that shows an item. */
    abstract inner class ItemViewHolder(v: View) : ItemHolder(v)

    /** Holder of a row that shows an item, under its short name. */
    abstract inner class Item(v: View) : ItemHolder(v)

    /** Holder of a header row, which shows no item. */
    abstract inner class HeaderViewHolder(v: View) : ItemHolder(v, false) {
        override fun bind(position: Int, item: T) = Unit
    }

    /** Holder of a row with fixed content, bound by its position alone. */
    abstract inner class StaticHolder(v: View) : ItemHolder(v, false) {
        /** Binds the row at adapter [position]. */
        open fun bind(position: Int) = Unit

        override fun bind(position: Int, item: T) = Unit

        override fun onPositionChanged(position: Int) = bind(position)
    }
}
