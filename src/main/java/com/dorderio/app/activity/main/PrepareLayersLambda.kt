/*
 * Fetches one layer's design JSON from the editor web view and swaps it into a shared layer list
 * as a fully built EditorElement. invoke starts the fetch. A failure goes to
 * logDesignFailureAndRetry. A success goes to startLayerDetails, which builds the element in a
 * coroutine. Every failure path hands the shared waiting, layers and callback state to
 * DesignEditorActivity.retryPrepareLayers.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ProjectPage
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.debug
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.warn
import java.util.concurrent.CancellationException
import org.json.JSONObject
import com.dorderio.core.util.ref

class PrepareLayersLambda(private val id: String, private val waiting: Array<Int>, private val logPrefix: String, private val recursionLevel: Int, private val layers: MutableList<EditorElement>, private val inSelection: Boolean, private val callback: (List<EditorElement>) -> Unit, private val prepareLayers: WeakRefHolder<DesignEditorActivity>, private val restrictions: JSONObject, private val element: EditorElement) {
    suspend operator fun invoke(activity: DesignEditorActivity) {
        val projectId = activity.projectId
        val project = activity.project
        // pageId is used as an index into the pages list; when no page is found there, the index
        // itself becomes the design id, which only appears in the failure log.
        val page = project?.pages?.getOrNull(activity.pageId)
        val designId = page?.pageId ?: activity.pageId.toLong()

        // When there is no web view, neither the retry nor the callback path runs.
        activity.editorWebView()?.let { view ->
            val onDesignFailed: (throwable: Throwable) -> Unit = { e ->
                logDesignFailureAndRetry(id, projectId, designId, waiting, logPrefix, recursionLevel, layers, inSelection, callback, e)
            }

            view.designGetAsync(id, onDesignFailed) { json ->
                startLayerDetails(prepareLayers, activity, logPrefix, id, restrictions, page, element, layers, inSelection, recursionLevel, waiting, callback, json)
            }
        }
    }

    companion object {
        /**
         * Logs which project and design failed, then hands the unchanged shared state back to the
         * retry path.
         */
        private val logDesignFailureAndRetry = { id: String, projectId: String?, designId: Long, waiting: Array<Int>, logPrefix: String, recursionLevel: Int, layers: MutableList<EditorElement>, inSelection: Boolean, callback: (List<EditorElement>) -> Unit, e: Throwable ->
            warn("AppBridge.design.get('$id') failed for project $projectId and design $designId")
            DesignEditorActivity.retryPrepareLayers(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
        }

        private val startLayerDetails = { prepareLayers: WeakRefHolder<DesignEditorActivity>, activity: DesignEditorActivity, logPrefix: String, id: String, restrictions: JSONObject, page: ProjectPage?, element: EditorElement, layers: MutableList<EditorElement>, inSelection: Boolean, recursionLevel: Int, waiting: Array<Int>, callback: (List<EditorElement>) -> Unit, json: String ->
            val current = prepareLayers.ref.get()

            if (current != null) {
                current.launchCoroutine(scope = activity.lifecycleScope) {
                    try {
                        var layer = EditorElement(JSONObject(json), restrictions, page, ref.get(), track = false)

                        layer.parentId = element.parentId
                        layer.parent = element

                        // Elements that have a parent lose their whole-order, group and crop
                        // actions.
                        if (layer.parentId != null) {
                            layer.applicableActions.run {
                                removeAll {
                                    it.type == ElementActionType.LayerOrderAll || it.type == ElementActionType.Group || it.type == ElementActionType.Crop
                                }
                            }
                        }

                        // Replaces the old element at its own position so that layer order is
                        // kept; if it is no longer in the list, indexOf returns -1, the assignment
                        // throws, and the catch below retries.
                        layers[layers.indexOf(element)] = layer

                        debug("$logPrefix prepareLayers layer $id now has details")

                        DesignEditorActivity.continueLayerDetails(this, logPrefix, id, inSelection, restrictions, recursionLevel, waiting, layers, callback, layer)
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so that a cancelled coroutine stops instead of
                        // triggering a retry.
                        if (e is CancellationException) throw e
                        logThrowable(6, e)
                        // A JSON parse error, a build error or a failed list update all fall
                        // through to the same retry as a failed fetch.
                        DesignEditorActivity.retryPrepareLayers(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
                    }
                }
            }
        }
    }
}
