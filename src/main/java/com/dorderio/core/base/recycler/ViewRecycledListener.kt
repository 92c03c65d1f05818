package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

open class ViewRecycledListener<T> : RecyclerView.RecyclerListener {
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val itemHolder = holder as? RecyclerItemHolder<T> ?: return
        // Only holders that hold an item and have a valid position receive onItemBound when
        // recycled.
        itemHolder.validPosition?.takeIf { itemHolder.holdsItem }?.let { position ->
            itemHolder.recycler?.let { recycler ->
                itemHolder.onItemBound(position, recycler.items[position])
            }
        }
    }
}
