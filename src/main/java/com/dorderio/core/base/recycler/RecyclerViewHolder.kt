package com.dorderio.core.base.recycler

/**
 * The holder of a [Recycler] item, under the name part of the code uses for [RecyclerItemHolder].
 */
typealias RecyclerViewHolder<T> = RecyclerItemHolder<T>
