/*
 * Wraps a ListAdapter for lists that use one item layout. Each holder is a SimpleViewHolder that
 * inflates itemLayoutRes and hands its view, item, position and itself to bindItem, while DiffUtil
 * works out item changes.
 */
package com.dorderio.core.base.recycler

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.dorderio.core.util.inflateView

abstract class SimpleAdapter<T>(
    @JvmField val itemLayoutRes: Int,
    diff: DiffUtil.ItemCallback<T>
) : ListAdapter<T, BaseViewHolder<T>>(diff) {
    abstract fun bindItem(v: View, item: T, position: Int, viewHolder: SimpleViewHolder)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> =
        SimpleViewHolder(
            parent.inflateView(itemLayoutRes)
        )

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        holder.bind(
            getItem(position),
            position
        )
    }

    /**
     * The layout resource doubles as the view type, so every row shares a single type.
     */
    override fun getItemViewType(position: Int) = itemLayoutRes

    /**
     * The holder is declared inner so it can call the adapter's bindItem.
     */
    inner class SimpleViewHolder(v: View) : BaseViewHolder<T>(v) {
        override fun bind(item: T, position: Int) {
            bindItem(
                v = itemView,
                item = item,
                position = position,
                viewHolder = this@SimpleViewHolder
            )
        }
    }
}
