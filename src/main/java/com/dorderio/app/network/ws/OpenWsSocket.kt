package com.dorderio.app.network.ws

import com.dorderio.core.util.debug
import kotlinx.coroutines.CoroutineScope

suspend fun PendingDesignWsPinger.openWsSocket(
    scope: CoroutineScope,
    onOpen: suspend () -> Unit
): WebSocketManager {
    debug("PendingDesignWsPinger openWsSocket")
    return socketFactory.create().apply {
        // Listeners are attached before open so the first messages and reconnects are not missed.
        setMessageListener(scope, onOpen)
        attachReconnectListener(scope)
        // Stored before open so callbacks fired during opening can already reach the socket.
        socket = this

        open()
    }
}
