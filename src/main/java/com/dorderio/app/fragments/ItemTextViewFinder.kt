/*
 * Each call looks up the id again in the holder's item view; a missing view or non-TextView gives
 * null.
 */
package com.dorderio.app.fragments

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ItemTextViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> TextView? {
    override fun invoke(): TextView? {
        return holder.itemView.findViewById(id) as? TextView
    }
}
