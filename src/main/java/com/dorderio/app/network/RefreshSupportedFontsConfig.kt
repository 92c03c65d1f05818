package com.dorderio.app.network

/**
 * Returns once the config load finishes; true when the config (which names the supported fonts) could be had.
 */
internal suspend fun Repository.fetchSupportedFonts(
    ignore403: Boolean,
    configMaxAge: Long
): Boolean = configRepository.withConfig(ignore403, configMaxAge) == true
