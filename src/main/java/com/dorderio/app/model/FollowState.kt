package com.dorderio.app.model

import org.json.JSONObject

/**
 * Writes [followState] (1 not following, 2 requested, 3 following) into the cached profile of
 * [userId] as its "follow" field ("1" following, "0" requested, absent otherwise) and returns that
 * profile; null when none is cached.
 */
fun updateCachedFollowState(userId: String, followState: Int): JSONObject? =
    Cache.userProfiles[userId]?.apply {
        when (followState) {
            3 -> put("follow", "1")
            2 -> put("follow", "0")
            else -> remove("follow")
        }
    }
