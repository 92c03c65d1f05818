package com.dorderio.app.network.ws

import com.dorderio.core.util.debug
import kotlinx.coroutines.CoroutineScope

suspend fun PendingDesignWsPinger.openWsSocket(
    scope: CoroutineScope,
    onOpen: (suspend () -> Unit)?
): WebSocketManager {
    debug("PendingDesignWsPinger openWsSocket")
    return socketBuilder.newSocket().apply {
        // Listeners are attached before open so the first messages and reconnects are not missed;
        // a reconnect fires the open event again, which sends the subscriptions again.
        setOnOpenListener(scope, onOpen)
        setMessageListener(scope)
        // Stored before open so callbacks fired during opening can already reach the socket.
        socket = this

        open()
    }
}
