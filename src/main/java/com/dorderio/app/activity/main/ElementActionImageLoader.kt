/*
 * Sends an element's original-size image URL to the background remover endpoint and gets back the
 * URL where the output will appear. It then polls that link, passing 90 and ElementImageCheck(id),
 * so polling continues only while the id is pending and the editor is open. When the link becomes
 * available, the element is re-added with the thumbnail URL, replacing the existing one. Otherwise
 * a failure snackbar is shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.ElementAction
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.app.utilities.forceExternalRequest
import com.dorderio.app.utilities.getBackgroundRemoverEndpoint
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.snackbar
import com.dorderio.app.utilities.withSizePath
import com.dorderio.businesscards.R
import com.dorderio.core.util.stringOrNull
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class ElementActionImageLoader(private val item: ElementAction, private val activity: DesignEditorActivity, private val id: String) {
    suspend fun call() {
        val repo = Dorderio.repository
        val path = getBackgroundRemoverEndpoint()
        // The URL is rewritten to the /original/ size path. A null URL is passed through
        // unchanged.
        val body = jsonBody(emptyJsonObject().put("image", item.editorElement.url?.withSizePath("/original/")))
        val call = repo.request<JSONObject>(path, body, AppConfig.businessApiUrl, MethodType.POST)
        // A missing result or a missing expected_output key leaves imageUrl null, which leads
        // straight to the failure snackbar.
        val imageUrl = call.result?.stringOrNull("expected_output")
        var success = false
        if (imageUrl != null) {
            // No answer from the ping leaves the element pending
            val available = activity.pingForLinkThatIsGenerating(imageUrl, 90, ElementImageCheck(id)) ?: return
            if (available)
                success = true
        }
        if (success)
            // imageUrl cannot be null here, because success is only set inside the null check.
            activity.addElement(item.editorElement.type.key, id, imageUrl!!.withSizePath("/thumb/"), false, replaceExisting = true)
        else
            activity.snackbar(R.string.failed_to_load_image)
        // Runs after both success and failure, but not when the ping gave no answer.
        activity.pendingImageIds.remove(id)
    }
}
