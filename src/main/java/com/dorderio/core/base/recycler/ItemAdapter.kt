package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

abstract class ItemAdapter<T, VH : RecyclerView.ViewHolder>(recycler: Recycler<T>) : RecyclerView.Adapter<VH>() {
    /**
     * Held weakly so the adapter does not keep the recycler alive.
     */
    protected var recyclerRef = WeakReference(recycler)
    var recycler: Recycler<T>?
        get() = recyclerRef.get()
        set(value) {
            recyclerRef = WeakReference(value)
        }

    val dataCount get() = recycler?.items?.size ?: 0

    /**
     * Total count is the headers, the data items, the empty item while it is shown, the footers
     * and the recycler's extra rows; with no recycler it is 0.
     */
    override fun getItemCount() = recycler.let { recycler ->
        if (recycler != null) recycler.headerCount + dataCount + (if (recycler.showsEmptyItem) 1 else 0) + recycler.footerCount +
                recycler.getItemCountOffset() else 0
    }

    override fun getItemViewType(position: Int) = recycler?.run {
        val itemIndex = getItemPosition(position)
        val emptyItems = if (showsEmptyItem) 1 else 0

        // Headers come first, then the empty item while it is shown, then the data items and
        // last the footers.
        when {
            position < headerCount -> getHeaderViewType(position)
            emptyItems == 1 && position == headerCount -> emptyViewType
            itemIndex in 0 until dataCount -> getItemViewType(itemIndex)
            position < this@ItemAdapter.itemCount -> getFooterViewType(position - headerCount - emptyItems - dataCount)
            else -> Recycler.VIEW_TYPE_LOADING
        }
    } ?: Recycler.VIEW_TYPE_LOADING
}
