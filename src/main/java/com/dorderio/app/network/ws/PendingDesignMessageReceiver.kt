/*
 * Handles pending-design socket messages in a coroutine on the main context. Each message is
 * parsed as JSON, and campaign channel payloads get their missing fields filled in. The payload is
 * then decoded into a ChannelMessage and dispatched by status. A "done" status removes and
 * completes the matching request, "create" or "created" adds or updates a request, and any other
 * status on a known pending identifier is treated as auto-creation progress.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.ChannelMessage
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.getDefaultCompanyId
import com.dorderio.core.util.debug
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.mainContext
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PendingDesignMessageReceiver(private val scope: CoroutineScope) : MessageReceiver {
    override fun onMessage(data: String) {
        debug("PendingDesignWsPinger socket on message $data")

        scope.launchWithDispatcher(mainContext, {
            val wsJson = JSONObject(data)
            // getString throws JSONException when "channel" is absent, and JSONObject throws the
            // same on malformed data.
            val channelName = wsJson.getString("channel")

            if (channelName.startsWith("webrand_campaign_")) {
                // Campaign messages may lack fields that parsing relies on, so fill them in from what is known:
                // the campaign ID from "id", the company ID from the matching pending request and the status
                // from the "is_under_review" flag
                wsJson.getJSONObject("message").apply {
                    // optBoolean yields false when the flag is missing, so a campaign without it
                    // and without "status" is marked "done".
                    val isUnderReview = this.optBoolean("is_under_review")
                    if (!has("campaign_id") && has("id"))
                        put("campaign_id", getLong("id"))
                    if (!has("company_id")) {
                        // For channel "webrand_campaign_42" this gives "42"; if no pending request
                        // has that id, the default company id is used.
                        val campaignId = channelName.substringAfter("webrand_campaign_")
                        val companyId =
                            TemplateAutomation.pendingRequests().find { it.id == campaignId }?.companyId
                                ?: getDefaultCompanyId()
                        put("company_id", companyId)
                    }
                    if (!has("status"))
                        put("status", if (isUnderReview) "progress" else "done")
                }
            }

            // A null result, for example when decoding fails, makes the message get dropped
            // without further handling.
            val channelMessage = wsJson.toString().fromJson<ChannelMessage>()
            if (channelMessage != null) {
                // Request ids are compared against the channel with its prefixes removed.
                val identifier = PendingDesignRequest.Factory.stripPrefixes(channelMessage.channel)
                val message = channelMessage.message
                when {
                    message?.status == "done" -> {
                        val context = PendingDesignWsPinger.contextRef?.get()
                        // Returns true when a request was removed. Completion then needs a live
                        // context; without one, the message is kept in completedMessage instead.
                        if (PendingDesignWsPinger.removePendingDesignRequest(identifier, message, context)) {
                            val context = PendingDesignWsPinger.contextRef?.get()
                            if (context != null)
                                PendingDesignWsPinger.onPendingDesignRequestCompleted(context, message)
                            else PendingDesignWsPinger.completedMessage = message
                        } else if (TemplateAutomation.pendingRequests().any { it.id == identifier }) {
                            TemplateAutomation.handleAutoCreationProgress(
                                PendingDesignWsPinger.contextRef?.get()?.applicationContext,
                                identifier,
                                message
                            )
                        }
                    }
                    // The order of these branches matters: "done" is checked first, and only
                    // "create" or "created" starts or refreshes a request.
                    channelMessage.message?.status == "create" ||
                            channelMessage.message?.status == "created" -> {
                        val request = PendingDesignRequest.Factory.fromMessage(channelMessage)
                        TemplateAutomation.addOrUpdatePendingDesignRequest(request)
                    }
                    // Any other status on a known identifier is treated as progress; a null
                    // message is skipped by let.
                    TemplateAutomation.pendingRequests().any { it.id == identifier } ->
                        message?.let {
                            TemplateAutomation.handleAutoCreationProgress(
                                PendingDesignWsPinger.contextRef?.get()?.applicationContext,
                                identifier,
                                it
                            )
                        }

                    // Else ignore - not a pending request and not a status that should start one
                }
            }
        })
    }
}
