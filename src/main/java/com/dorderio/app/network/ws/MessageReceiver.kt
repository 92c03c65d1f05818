package com.dorderio.app.network.ws

/**
 * Receives text frames only; data is never null here.
 */
interface MessageReceiver {
    fun onMessage(data: String)
}
