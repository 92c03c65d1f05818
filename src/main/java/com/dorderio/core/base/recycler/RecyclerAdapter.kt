/*
 * Turns a Recycler's configuration into RecyclerView rows. onCreateViewHolder picks a layout by
 * view type: negative types map to empty-item, blank, header or placeholder rows, and other types
 * go to the recycler's item layouts and holder factories. onBindViewHolder maps the adapter
 * position to an index in recycler.items and either binds the item or only reports the position
 * change. Attach and detach hooks register nested recyclers with a host that is a ScreenFragment
 * or ToolbarActivity, which keeps that host's set of nested recyclers in step with what is on
 * screen.
 */
package com.dorderio.core.base.recycler

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.layoutInflater
import com.dorderio.businesscards.R

open class RecyclerAdapter<T>(recycler: Recycler<T>) : ItemAdapter<T, RecyclerItemHolder<T>>(recycler) {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerItemHolder<T> {
        val recycler = recycler
        // The recycler's own inflater is preferred, and the parent's context inflater is the
        // fallback.
        val l = recycler?.inflater ?: viewGroup.context.layoutInflater
        return when {
            // Every view type of -4 or below shares the empty-item layout, and the recycler's
            // default holder factory receives the exact type.
            recycler != null && viewType <= -4 -> {
                val itemView = l.inflate(recycler.emptyItemLayout, viewGroup, false)
                recycler.createDefaultViewHolder(itemView, viewType)
            }
            // A blank row is used when there is no recycler, for type -3, for type -2 when there
            // are no headers, and for type -1 when there are neither footers nor an item count
            // offset.
            recycler == null || viewType == -3 ||
                    (viewType == -2 && recycler.headerCount == 0) ||
                    (viewType == -1 && recycler.footerCount == 0 && recycler.getItemCountOffset() == 0) -> {
                // The blank row follows the layout manager's orientation, and anything other than
                // a horizontal LinearLayoutManager gets the vertical blank layout.
                val layoutResId =
                    if ((recycler?.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.HORIZONTAL)
                        R.layout.item_blank_horizontal
                    else
                        R.layout.item_blank_vertical
                val itemView = l.inflate(layoutResId, viewGroup, false)
                EmptyViewHolder(recycler, itemView)
            }
            // Header rows, present since a header count of 0 matched the previous branch.
            viewType == Recycler.VIEW_TYPE_HEADER -> {
                val itemView = l.inflate(recycler.getHeaderLayoutId(viewType), viewGroup, false)
                recycler.createHeaderViewHolder(itemView, viewType)
            }
            else -> {
                val itemView = l.inflate(recycler.getItemLayoutId(viewType), viewGroup, false)
                recycler.createViewHolder(itemView, viewType)
            }
        }
    }

    override fun onBindViewHolder(vh: RecyclerItemHolder<T>, position: Int) {
        val recycler = recycler ?: return
        // Holders are reused, so the holder's recycler reference is updated to the current one
        // before binding.
        if (vh.recycler != recycler)
            vh.recycler = recycler

        // The adapter position includes header rows, so it is converted to an index into items.
        // For example, with one header, position 3 could map to index 2, and an index outside the
        // list skips binding.
        val indexInItems = recycler.getItemPosition(position)

        if (vh.holdsItem && indexInItems in 0..<recycler.items.size) {
            val item = recycler.items[indexInItems]

            // A null item is still bound when footers exist; otherwise the holder only gets the
            // position change, as placeholder rows do.
            if (item != null || recycler.footerCount > 0) {
                vh.bind(indexInItems, item)
                vh.onItemBound(indexInItems, item)
            } else
                vh.onPositionChanged(position)
        } else {
            vh.onPositionChanged(position)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerItemHolder<T>) {
        // The nested recycler is registered before the holder's own attach hook runs, and on
        // detach the order is reversed.
        holder.withNestedRecycler { notifyNestedAttached(this@RecyclerAdapter, it) }
        holder.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerItemHolder<T>) {
        holder.onDetached()
        holder.withNestedRecycler { notifyNestedDetached(this@RecyclerAdapter, it) }
    }

    /**
     * Used for blank rows; holdsItem is false, so onBindViewHolder never calls bind on it.
     */
    class EmptyViewHolder<T>(recycler: Recycler<T>?, view: View) :
        RecyclerItemHolder<T>(recycler, view, holdsItem = false) {
        override fun bind(position: Int, item: T) {
            // Do nothing
        }
    }

    companion object {
        /**
         * Only hosts that are a ScreenFragment or ToolbarActivity track nested recyclers, and any
         * other recycler type is ignored.
         */
        private fun notifyNestedAttached(adapter: RecyclerAdapter<*>, nestedRecycler: BaseRecycler<*>) {
            when (val recycler = adapter.recycler) {
                is ScreenFragment -> recycler.addNestedRecycler(nestedRecycler)
                is ToolbarActivity -> recycler.addNestedRecycler(nestedRecycler)
            }
        }

        private fun notifyNestedDetached(adapter: RecyclerAdapter<*>, nestedRecycler: BaseRecycler<*>) {
            when (val recycler = adapter.recycler) {
                is ScreenFragment -> recycler.removeNestedRecycler(nestedRecycler)
                is ToolbarActivity -> recycler.removeNestedRecycler(nestedRecycler)
            }
        }
    }
}
