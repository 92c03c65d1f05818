package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

open class ViewRecycledListener<T> : RecyclerView.RecyclerListener {
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val itemHolder = holder as? RecyclerItemHolder<T> ?: return
        // Only holders that hold an item and have a valid position receive onRecycled.
        itemHolder.itemPosition?.takeIf { itemHolder.holdsItem }?.let { position ->
            itemHolder.onRecycled(position)
        }
    }
}
