package com.dorderio.app.network

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Returns once the launched config load finishes, because coroutineScope waits for its children.
 */
internal suspend fun Repository.fetchSupportedFonts(
    ignore403: Boolean,
    configMaxAge: Long
) = coroutineScope {
    launch {
        configRepository.withConfig(ignore403, configMaxAge)
    }
}
