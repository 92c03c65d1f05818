/*
 * String constants for campaign and journey keys: suffixes, id and activity-id keys, and a
 * campaign prefix.
 */
package com.dorderio.app.model

const val CAMPAIGN_SUFFIX = "_campaign"
const val CAMPAIGN_ID_KEY = "campaign_id"
const val CAMPAIGN_ACTIVITY_ID_KEY = "campaign_activity_id"
const val PINPOINT_CAMPAIGN_PREFIX = "pinpoint.campaign."

const val JOURNEY_SUFFIX = "_journey"
const val JOURNEY_ID_KEY = "journey_id"
const val JOURNEY_ACTIVITY_ID_KEY = "journey_activity_id"
