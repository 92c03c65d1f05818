/*
 * A pending automated design request, identified remotely by a channel name made from its id and
 * type. fromMessage rebuilds a request from a ChannelMessage: it strips the channel prefixes and
 * works out the type from which ids the message carries. buildPayload puts the channel and the
 * current usage credentials into a JSON string. equals and hashCode ignore creationTimeMs and
 * triggeredFromCompanyId.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.getUsageHash
import com.dorderio.app.utilities.getUsageToken
import com.google.android.gms.common.annotation.KeepName

data class PendingDesignRequest(
    @field:KeepName val id: String,
    @field:KeepName val type: AutomationType,
    @field:KeepName val creationTimeMs: Long = System.currentTimeMillis(),
    @field:KeepName var projectId: String? = null,
    @field:KeepName var folderId: Long? = null,
    @field:KeepName var companyId: Long? = null,
    @field:KeepName var triggeredFromCompanyId: String? = null,
    @field:KeepName val campaignId: Long? = null
) {
    /**
     * Only a WORKSPACE request with a campaignId gets the campaign prefix: id "abc", campaignId 5
     * gives "webrand_campaign_abc". A WORKSPACE request without a campaign gets
     * "content_automation_abc".
     */
    val remoteKey: String get() =
        if (type == AutomationType.WORKSPACE && campaignId != null)
            WEBRAND_CAMPAIGN_PREFIX + id
        else
            CONTENT_AUTOMATION_PREFIX + id

    fun buildPayload(): String {
        val channel = remoteKey
        // The token and hash are fetched each time the payload is built, not stored in the
        // request.
        val token = getUsageToken()
        val hash = getUsageHash()
        return """{"channel":"$channel","credentials":{"token":"$token","hash":"$hash"}}"""
    }

    // creationTimeMs and triggeredFromCompanyId take no part in equality
    override fun equals(other: Any?): Boolean {
        if (other is PendingDesignRequest &&
            id == other.id &&
            type == other.type &&
            projectId == other.projectId &&
            folderId == other.folderId &&
            companyId == other.companyId &&
            campaignId == other.campaignId) {

            return true
        }

        return false
    }

    /**
     * remoteKey depends only on id, type and campaignId, so requests that are equal also hash the
     * same.
     */
    override fun hashCode(): Int = (remoteKey + type + projectId + folderId + companyId + campaignId).hashCode()

    companion object Factory {
        const val CONTENT_AUTOMATION_PREFIX = "content_automation_"
        const val WEBRAND_CAMPAIGN_PREFIX = "webrand_campaign_"
        const val TEMP_MARKER = "###TEMP###"

        fun fromMessage(msg: ChannelMessage): PendingDesignRequest {
            // The prefixes are removed in this order; a channel with neither prefix is kept
            // unchanged as the id.
            val id = msg.channel.removePrefix(CONTENT_AUTOMATION_PREFIX).removePrefix(WEBRAND_CAMPAIGN_PREFIX) // See remoteKey for more about the prefixes
            // companyId takes precedence over folderId; with neither present the request is a
            // TEMPLATE. creationTimeMs gets the current time and triggeredFromCompanyId stays
            // null.
            val type = when {
                msg.message?.companyId != null -> AutomationType.WORKSPACE
                msg.message?.folderId != null -> AutomationType.COLLECTION
                else -> AutomationType.TEMPLATE
            }
            return PendingDesignRequest(
                id,
                type,
                projectId = msg.message?.projectId,
                folderId = msg.message?.folderId,
                companyId = msg.message?.companyId,
                campaignId = msg.message?.campaignId
            )
        }

        // Strips the prefixes in the same order as fromMessage.
        fun stripPrefixes(name: String): String {
            return name.removePrefix(CONTENT_AUTOMATION_PREFIX).removePrefix(WEBRAND_CAMPAIGN_PREFIX)
        }
    }
}
