/*
 * Refreshes propagation requests for the given context, then subscribes through
 * PendingDesignWsPinger with the force flag and the open callback, in that order.
 */
package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.app.utilities.TemplateAutomation

class SubscribeTask(
    private val listener: Context,
    private val force: Boolean,
    private val onOpen: (suspend () -> Unit)?
) {
    suspend fun run() {
        TemplateAutomation.updatePropagationRequests(listener)

        PendingDesignWsPinger.subscribeSuspending(listener, force, onOpen)
    }
}
