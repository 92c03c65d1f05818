package com.dorderio.app.network.ws

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.core.base.sessionCount
import com.dorderio.core.util.debug
import kotlinx.coroutines.delay

/**
 * Holds the socket and the active socket as process-wide state, so every caller of subscribe
 * shares one connection.
 */
object PendingDesignWsPinger {

    private var socket: WebSocketManager? = null

    private var activeSocket: WebSocketManager? = null

    private fun LifecycleCoroutineScope.handleStatusResponse(listener: Context, status: DesignStatusMessage) {
        launchIo {
            handleDesignStatus(listener, status)
        }
    }

    private suspend fun LifecycleCoroutineScope.subscribeSuspending(
        onOpen: (suspend () -> Unit)? = null,
        pendingRequests: List<PendingDesignRequest>?
    ) {
        // onOpen runs immediately only when the socket is already open, and the "open" event
        // listener is removed first so the callback does not fire twice.
        if (activeSocket?.state == SocketState.OPEN) {
            socket?.removeEventListener("open")
            onOpen?.invoke()
        }

        activeSocket?.connectScope(this)
        subscribeToPendingDesigns(pendingRequests)
    }

    fun subscribe(
        onOpen: (suspend () -> Unit)? = null,
        pendingRequests: List<PendingDesignRequest>?
    ) = launch {
        subscribeSuspending(
            onOpen,
            pendingRequests
        )
    }

    /**
     * When pendingRequests is null, the list comes from TemplateAutomation; requests whose
     * identifier is the "###TEMP###" placeholder are never sent.
     */
    private suspend fun subscribeToPendingDesigns(pendingRequests: List<PendingDesignRequest>? = null) {
        (pendingRequests ?: TemplateAutomation.getPendingRequests()).forEach { design ->
            if (design.identifier != "###TEMP###") {
                val payload = design.buildPayload()
                debug("Websocket message sent $payload")
                // Sends nothing when activeSocket is null.
                activeSocket?.send(payload)
            }
        }
    }

    private suspend fun unsubscribe() {
        // Waits seven seconds before clearing, and clears only if sessionCount is above zero at
        // that point.
        delay(7000)

        if (sessionCount > 0) {
            activeSocket = null
            clearPendingRequests()
        }
    }
}
