/*
 * Builds an editor element from the page JSON and runs the activity's layer processing on it,
 * passing the processed layers to the callback through prepareLayersMain. If the activity
 * reference is cleared before processing finishes, no layers are delivered. Any error other than
 * cancellation is logged, and the callback then receives an empty list through prepareLayersEmpty.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ProjectPage
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onMain
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import com.dorderio.core.util.ref

suspend fun WeakRefHolder<DesignEditorActivity>.prepareLayersAsync(
    id: String,
    json: String,
    activity: DesignEditorActivity,
    page: ProjectPage,
    callback: (List<EditorElement>) -> Unit
) {
    // Set only by the general catch below, and it decides whether the empty-list fallback runs.
    var exception: Throwable? = null

    try {
        val layer = EditorElement(JSONObject(json), activity.editorJson, page, ref.get(), false)
        DesignEditorActivity.processLayers(this, listOf(layer), true, activity.editorJson, layer, 0) { layers ->
            // Hand the prepared layers back through the activity's lifecycle scope
            ref.get()?.doAsync(scope = activity.lifecycleScope) { prepareLayersMain(callback, layers) }
        }
    } catch (e: CancellationException) {
        // Rethrown first so that coroutine cancellation is not logged or treated as a failed
        // preparation.
        throw e
    } catch (e: Throwable) {
        exception = e
        logThrowable(6, e)
    }

    if (exception != null)
        onMain(this) { prepareLayersEmpty(callback) }
}
