/*
 * Gives screens that show a recycler's empty or loading state a shared way to toggle a loading
 * indicator and fill a text view with the empty message.
 */
package com.dorderio.core.base.recycler

import android.widget.TextView
import com.dorderio.core.util.setTextResource
import com.dorderio.businesscards.R

interface EmptyStateHolder {
    val recycler: Recycler<*>?
    fun onPositionChanged(position: Int) {
        // A null recycler counts as not loading, so the indicator is hidden.
        if (recycler?.isLoading == true)
            showLoading()
        else
            hideLoading()
    }
    fun showLoading()
    fun hideLoading()
    val textView: TextView

    object PlaceholderUtils {
        fun EmptyStateHolder.showEmptyText() {
            val r = recycler
            // A null recycler falls back to the generic no-results string; a resource id of 0
            // means no resource, so the recycler's plain emptyMessage text is shown instead.
            val textId = r?.emptyMessageRes ?: R.string.no_results

            if (textId != 0)
                textView.setTextResource(textId)
            else
                textView.text = recycler?.emptyMessage
        }

        fun EmptyStateHolder.clearText() {
            textView.text = null
        }
    }
}
