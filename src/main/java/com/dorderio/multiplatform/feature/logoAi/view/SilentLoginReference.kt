package com.dorderio.multiplatform.feature.logoAi.view

import com.dorderio.multiplatform.feature.core.channel.AiOptions

// Reference to AiOptions.silentLogin, handed to the view model.
internal class SilentLoginReference(private val receiver: AiOptions) {
    /**
     * Passes the id and both strings through unchanged and returns the receiver's result as is.
     */
    suspend fun callSilentLogin(id: Long, first: String, second: String): Boolean {
        return receiver.silentLogin(id, first, second)
    }
}
