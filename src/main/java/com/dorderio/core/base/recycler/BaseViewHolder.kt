/*
 * Declares the base holder: subclasses bind one item of type T together with its adapter position.
 */
package com.dorderio.core.base.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(v: View) : RecyclerView.ViewHolder(v) {
    abstract fun bind(item: T, position: Int)
}
