/*
 * On a socket open event, launches a coroutine on the default context that awaits the optional
 * callback and then subscribes to pending designs.
 */
package com.dorderio.app.network.ws

import com.dorderio.core.util.debug
import com.dorderio.core.util.defaultContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnOpenMessageHandler(
    private val scope: CoroutineScope,
    private val onOpen: (suspend () -> Unit)?
) : MessageHandler {
    override fun onMessage(data: String?) {
        scope.launch(defaultContext) {
            debug("PendingDesignWsPinger socket on EVENT_OPEN")

            onOpen?.invoke()

            // Reached only after onOpen has returned; a null callback is skipped.
            PendingDesignWsPinger.subscribeToPendingDesigns()
        }
    }
}
