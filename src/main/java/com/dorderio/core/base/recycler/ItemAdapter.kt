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
     * Total count is the data items plus headers, the extra offset rows and one more row when the
     * header is shown; with no recycler it is only the data count, which is 0.
     */
    override fun getItemCount() = recycler.let { recycler ->
        dataCount + if (recycler != null) recycler.headerCount + recycler.itemCountOffset + (if (recycler.isHeaderShown) 1 else 0) else 0
    }

    override fun getItemViewType(position: Int) = recycler?.run {
        val itemIndex = getItemIndex(position)

        // An index of -1 is the shown header; other negative indices and indices past the data
        // fall back to span based view types.
        when {
            itemIndex == -1 && isHeaderShown -> headerViewType
            itemIndex < 0 -> getSpanIndex(position)
            itemIndex >= dataCount && position < this@ItemAdapter.itemCount -> getSpanSize(position - dataCount - itemCountOffset - if (isHeaderShown) 1 else 0)
            itemIndex < dataCount && (isNullItemAllowed || items[itemIndex] != null) -> getItemViewType(itemIndex)
            else -> -3
        }
    } ?: -3
}
