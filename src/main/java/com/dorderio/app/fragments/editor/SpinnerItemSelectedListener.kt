/*
 * Sets the picker's category from the spinner selection and refreshes the picker only when the
 * category actually changes.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

private class SpinnerItemSelectedListener(private val spinner: Spinner, private val picker: ElementPicker, private val holder: ElementPicker.CategorySpinnerAndSearchViewHolder) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (spinner.selectedItem == null)
            return

        // Position 0 means no category and is stored as an empty string; choosing position 2
        // stores that entry's text.
        val category = if (position > 0) spinner.selectedItem.toString() else ""

        if (category != picker.category) {
            picker.category = category

            // Only a real category clears the search query and field; returning to position 0
            // keeps any search.
            if (position > 0) {
                picker.searchQuery = ""
                holder.searchField?.text = null
            }

            picker.onRefresh()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
