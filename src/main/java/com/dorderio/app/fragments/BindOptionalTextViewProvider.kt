/*
 * Each call finds the id in the holder's item view, giving null if absent or not a TextView.
 */
package com.dorderio.app.fragments

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class BindOptionalTextViewProvider(val holder: RecyclerView.ViewHolder, @IdRes val id: Int) : () -> TextView? {
    override fun invoke(): TextView? = holder.itemView.findViewById<View>(id) as? TextView
}
