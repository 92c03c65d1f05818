/*
 * A deferred view lookup: each invoke searches the holder's itemView for the id again and returns
 * the View.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.functions.Function0

class ItemViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : Function0<View> {
    override operator fun invoke(): View = holder.itemView.findViewById<View>(id)
}
