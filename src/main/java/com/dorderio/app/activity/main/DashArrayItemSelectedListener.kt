/*
 * Applies the chosen stroke dash pattern to every given editor element through the editor web
 * view, then reports each element as updated.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.AdapterView
import com.dorderio.app.model.EditorElement

internal class DashArrayItemSelectedListener(val items: List<String>, val elements: List<EditorElement>, val activity: DesignEditorActivity) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 changes nothing.
        if (position > 0) {
            // Position 1 sends a literal null to clear the pattern. Other positions quote the item
            // text, so an item "5,5" becomes '5,5'.
            val value = if (position == 1) "null" else "'${items[position]}'"

            elements.forEach {
                // If the web view is absent, designSet is skipped but onElementUpdated still runs.
                activity.editorWebView()?.designSet(it.id, "{'stroke': {'dasharray': $value } }")
                activity.onElementUpdated(it.id)
            }
        }
    }
}
