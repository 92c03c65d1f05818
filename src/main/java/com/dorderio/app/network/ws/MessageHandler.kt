/*
 * Callback that takes one message string, which may be null.
 */
package com.dorderio.app.network.ws

fun interface MessageHandler {
    fun onMessage(data: String?)
}
