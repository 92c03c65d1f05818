package com.dorderio.multiplatform.feature.core.view

import com.dorderio.multiplatform.feature.core.channel.AiOptions

/**
 * Function reference to [AiOptions.silentLogin], bound to its receiver.
 */
private class SilentLoginReference(private val receiver: AiOptions) {
    /**
     * The arguments are passed through unchanged, and the Boolean result of silentLogin is
     * returned as is.
     */
    suspend operator fun invoke(retries: Long, key: String, iv: String): Boolean =
        receiver.silentLogin(retries, key, iv)
}
