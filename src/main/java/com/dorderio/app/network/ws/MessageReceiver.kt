/*
 * Callback that takes one message string, which is never null.
 */
package com.dorderio.app.network.ws

fun interface MessageReceiver {
    fun onMessage(data: String)
}
