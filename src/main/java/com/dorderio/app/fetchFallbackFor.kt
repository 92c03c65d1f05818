/*
 * Exposes the repository's combined local-and-remote config fetch as a suspending extension
 * returning nullable JSON.
 */
package com.dorderio.app

import com.dorderio.app.network.ConfigRepository
import org.json.JSONObject

suspend fun ConfigRepository.fetchFallbackFor(): JSONObject? =
    fetchLocalAndRemote()
