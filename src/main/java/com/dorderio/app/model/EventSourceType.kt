package com.dorderio.app.model

import android.os.Bundle

/**
 * Where a push notification came from, as its Pinpoint payload tells: a campaign or a journey
 * ("pinpoint.campaign.*" or "pinpoint.journey.*" extras), or neither. Each source has the event
 * names a push of it is logged under and the attribute keys that identify it.
 */
enum class EventSourceType(
    private val extrasPrefix: String?,
    val eventName: String,
    val foregroundEventName: String,
    val backgroundEventName: String,
    /** The attribute that names the campaign or journey the push belongs to. */
    val sourceKey: String,
    /** The attribute copied to the "campaign" extra the app reads. */
    val campaignKey: String
) {
    CAMPAIGN(
        "pinpoint.campaign.",
        "_campaign.opened_notification",
        "_campaign.received_foreground",
        "_campaign.received_background",
        "campaign_id",
        "campaign_id"
    ),
    JOURNEY(
        "pinpoint.journey.",
        "_journey.opened_notification",
        "_journey.received_foreground",
        "_journey.received_background",
        "journey_id",
        "journey_activity_id"
    ),
    UNKNOWN(null, "_unknown.opened_notification", "_unknown.received_foreground", "_unknown.received_background", "", "");

    /** Reads the attributes of this source out of a push payload. */
    fun interface AttributeParser {
        fun parse(extras: Bundle): MutableMap<String, String>
    }

    /**
     * The parser of this source: every string extra under its prefix, keyed without the prefix
     * (e.g. "pinpoint.campaign.campaign_id" gives "campaign_id"). Nothing for an unknown source.
     */
    fun attributeParser(): AttributeParser = AttributeParser { extras ->
        val prefix = extrasPrefix
        val attributes = LinkedHashMap<String, String>()
        if (prefix != null)
            for (key in extras.keySet())
                if (key.startsWith(prefix))
                    extras.getString(key)?.let { attributes[key.removePrefix(prefix)] = it }
        attributes
    }

    companion object {
        /** The source of a push payload by its extras; a campaign wins over a journey. */
        fun fromExtras(extras: Bundle): EventSourceType = entries.firstOrNull { type ->
            val prefix = type.extrasPrefix
            prefix != null && extras.keySet().any { it.startsWith(prefix) }
        } ?: UNKNOWN
    }
}
