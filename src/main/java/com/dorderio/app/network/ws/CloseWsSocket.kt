/*
 * Closes the pinger's socket, if any, then clears the reference.
 */
package com.dorderio.app.network.ws

import com.dorderio.core.util.debug

suspend fun PendingDesignWsPinger.closeSocket() {
    debug("PendingDesignWsPinger closeSocket")
    socket?.close()
    socket = null
}
