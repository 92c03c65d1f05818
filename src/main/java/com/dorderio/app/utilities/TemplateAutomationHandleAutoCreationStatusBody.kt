/*
 * Parses an automation status payload into a DesignStatusMessage and routes it either to progress
 * handling or to pending-request completion, returning a Boolean chosen per case. A payload
 * lacking "status" is completed in place before parsing. Routing reads shared state in
 * TemplateAutomation, PendingDesignWsPinger and default preferences.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.Dorderio
import com.dorderio.core.base.defaultGson
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.gson
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun handleAutoCreationStatusBody(data: JSONObject, context: Context, inForeground: Boolean): Boolean {
    val automationId = data.optString("id")
    // The status is inferred and written into data itself, which changes the caller's object:
    // company_id, step and progress together mean progress, and anything else means done.
    if (!data.has("status")) {
        when {
            data.has("company_id") && data.has("step") && data.has("progress") -> data.put("status", "customization_progress")
            else -> {
                // The first pending workspace request without a campaign supplies company_id, and
                // its companyId must be non-null.
                val workspaceRequest = TemplateAutomation.pendingRequests().firstOrNull { it.type == AutomationType.WORKSPACE && it.campaignId == null  }

                if (workspaceRequest != null) {
                    val companyId = workspaceRequest.companyId!!
                    data.put("company_id", companyId)
                }

                data.put("status", "done")
            }
        }
    }

    val s = data.toString()
    val type = object : TypeToken<DesignStatusMessage>() {}.type
    // Cancellation is rethrown, while other failures are reported through error and end in a false
    // return.
    val message = try {
        gson.fromJson<DesignStatusMessage>(s, type)
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
            Dorderio.reportWarningWithThrowable("Duplicate JSON key, falling back to remove duplicates and retry", e)
            // For duplicate keys, the text is parsed again as an untyped value with gson,
            // re-serialized, and decoded with defaultGson.
            try {
                gson.fromJson(s, object : TypeToken<Any>() {})?.let {
                    defaultGson.fromJson<DesignStatusMessage>(it.toJson(), type)
                }
            } catch (e1: Throwable) {
                if (e1 is CancellationException)
                    throw e1
                error(Exception("$type cannot be deserialized from $s", e1))
                null
            }
        } else {
            error(Exception("$type cannot be deserialized from $s", e))
            null
        }
    }
       ?: return false
    val progress = message.status == "customization_progress"

    return if (progress) {
        TemplateAutomation.handleAutoCreationProgress(context, automationId, message, true)
    } else {
        val destroy = PendingDesignWsPinger.removePendingDesignRequest(automationId, message, context)

        // A request is signalled complete only when removePendingDesignRequest reports it
        // finished, and the result is true in foreground or when a company id came back.
        if (destroy) {
            PendingDesignWsPinger.onPendingDesignRequestCompleted(context, message, inForeground)
            inForeground || message.companyId != null
        } else if (message.folderId != null) {
            TemplateAutomation.handleAutoCreationProgress(context, automationId, message, true)
        } else {
            val requests = TemplateAutomation.pendingRequests()

            // No pending requests, or no id match, gives true. For a matching request, a project
            // result counts only in foreground; otherwise it needs a company id or a stored
            // prefsKeyCompanyIdFor_ entry.
            if (requests.isEmpty()) {
                true
            } else {
                val pendingNewFlowRequest = requests.firstOrNull { it.id == automationId }

                if (pendingNewFlowRequest != null) {
                    if (message.projectId != null) inForeground
                    else message.companyId != null || defaultPrefs().contains("prefsKeyCompanyIdFor_$automationId")
                } else {
                    true
                }
            }
        }
    }
}
