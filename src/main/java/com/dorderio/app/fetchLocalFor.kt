/*
 * Exposes the repository's local-only config fetch as a suspending extension; a null result passes
 * through.
 */
package com.dorderio.app

import com.dorderio.app.network.ConfigRepository
import org.json.JSONObject

suspend fun ConfigRepository.fetchLocalFor(): JSONObject? =
    fetchLocal()
