/*
 * Applies a new source URL from editor params to the element with the given id, adding a thumbnail
 * URL for HTTP sources, then rebuilds the element actions and sets them on the UI thread under the
 * condition below.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.utilities.insertUrlFolder
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.reference
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.startsWithHttp
import org.json.JSONObject

suspend fun WeakRefHolder<DesignEditorActivity>.updateVideoSourceUrl(joParams: JSONObject?, id: String) {
    // Only refresh the items when background removal becomes available or stops being available
    var shouldUpdateItems = true

    val elements = reference.get()?.editorElements ?: return
    joParams?.optJSONObject("source")?.let { source ->
        source.optStringOrNull("url")?.let { url ->
            elements.find { it.id == id }?.let { element ->
                element.url = url

                if (url.startsWithHttp)
                    element.thumbUrl = insertUrlFolder(url, "/thumb/")

                // Inside these inline lets, this return leaves the whole function if the activity
                // is gone.
                element.updateApplicableActions(reference.get() ?: return)
            }
        }
    }

    val newItems = reference.get()?.buildElementActions(elements = elements) ?: return
    // A vanished activity makes the left side null, so the comparison fails and the items stay due
    // for update.
    if (reference.get()?.items?.any { it.type == ElementActionType.RemoveBackground } == newItems.any { it.type == ElementActionType.RemoveBackground })
        shouldUpdateItems = false

    if (shouldUpdateItems)
        onUiThread { setItems(newItems) }
}
