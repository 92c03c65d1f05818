package com.dorderio.app.network.ws

/**
 * The connection state of a [WebSocketManager]: opening, open, closing and closed, and the steps
 * of reconnecting after a failure.
 */
enum class SocketState {
    OPENING,
    OPEN,
    CLOSING,
    CLOSED,
    CONNECT_ERROR,
    RECONNECT_ATTEMPT,
    RECONNECTING;

    /** Open, or on the way to being open again. */
    fun isActive(): Boolean = this != CLOSING && this != CLOSED
}
