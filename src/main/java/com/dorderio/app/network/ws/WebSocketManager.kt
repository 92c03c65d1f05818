/*
 * Wraps one OkHttp WebSocket, tracks its state and reconnects with capped exponential backoff
 * after failures. The listener object gets OkHttp callbacks: text frames go raw to the message
 * receiver, and a JSON "event" field picks a handler from the event map, while open, reconnecting
 * and closed transitions fire handlers under fixed keys. A failure sets CONNECT_ERROR and
 * reconnect schedules open on the main-thread handler. disconnect cancels the socket, drops
 * pending retries and listeners, and stops further reconnects.
 */
package com.dorderio.app.network.ws

import android.os.Handler
import android.os.Looper
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import org.json.JSONObject

class WebSocketManager(
    private val httpClient: OkHttpClient,
    val request: Request?
) {
    companion object {
        const val MAX_BACKOFF_EXPONENT = 7

        const val EVENT_OPEN = "open"
        const val EVENT_RECONNECTING = "reconnecting"
        const val EVENT_CLOSED = "closed"
    }

    /**
     * Retries are posted here so they run on the main thread; removing its callbacks cancels a
     * pending retry, keeping at most one queued.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var socket: RealWebSocket? = null
    private var messageListener: MessageReceiver? = null
    /**
     * Chooses the backoff exponent; zeroed on a successful open and raised by one just before each
     * retry.
     */
    private var retryCount = 0
    /**
     * Set to true by disconnect; while true, onFailure schedules no reconnect.
     */
    private var manuallyClosed = false
    var state = SocketState.CLOSED
        private set
    private val eventListeners = mutableMapOf<String, MessageHandler>()

    private val socketListener = object: WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            info("Socket has been opened successfully.")
            retryCount = 0
            eventListeners[EVENT_OPEN]?.onMessage(EVENT_OPEN)
            state = SocketState.OPEN
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            info("Websocket message received $text")
            messageListener?.onMessage(text)
            var event: String? = null
            try {
                val data = JSONObject(text)
                if (data.has("event"))
                    event = data.getString("event")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error(Exception("Websocket message format ex", t))
            }
            // Event handlers receive only the event name, not the frame text; frames without an
            // event field, or that fail to parse, reach no handler.
            event?.let {
                eventListeners[it]?.onMessage(it)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // not used so far
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            info("Close request from server with reason '$reason'")
            state = SocketState.CLOSING
            // Answers with a normal close code so the closing handshake completes.
            webSocket.close(1000, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            info("Socket connection closed with reason '$reason'")
            state = SocketState.CLOSED
            eventListeners[EVENT_CLOSED]?.onMessage(EVENT_CLOSED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!manuallyClosed) {
                manuallyClosed = false
                info("Socket connection fail, try to reconnect. ($retryCount)")
                state = SocketState.CONNECT_ERROR
                reconnect()
            }
        }
    }

    fun updateState(newState: SocketState) {
        state = newState
    }

    fun reset() {
        eventListeners.clear()
        messageListener = null
    }

    fun close() {
        // Starts a normal close, then disconnect cancels the socket and clears listeners without
        // waiting for the close to finish.
        socket?.close(1000, null)
        disconnect()
    }

    fun closeWithReason(code: Int, reason: String) {
        socket?.close(code, reason)
        disconnect()

    }

    fun open(): WebSocketManager {
        if (socket == null) {
            // The first call builds the socket from the request, which must be non-null here; a
            // CLOSED socket is reconnected in place instead.
            socket = httpClient.newWebSocket(request!!, socketListener) as RealWebSocket
        } else if (state == SocketState.CLOSED) {
            socket?.connect(httpClient)
        }
        state = SocketState.OPENING
        return this
    }

    fun addEventListener(event: String, listener: MessageHandler): WebSocketManager {
        eventListeners[event] = listener
        return this
    }

    private fun reconnect() {
        // Proceeds only from CONNECT_ERROR, so a second call while a retry is pending returns
        // early.
        if (state != SocketState.CONNECT_ERROR)
            return
        state = SocketState.RECONNECT_ATTEMPT
        socket?.apply {
            // The failed socket is dropped so the delayed open builds a fresh one through
            // newWebSocket.
            cancel()
            socket = null
        }
        eventListeners[EVENT_RECONNECTING]?.onMessage(EVENT_RECONNECTING)
        // exponential backoff, max wait 64s
        val exponent = min(retryCount, MAX_BACKOFF_EXPONENT)
        // Delay by retryCount: 0 gives (1-1)/2 = 0 ms, 1 gives 0.5 rounded to 1 s, 3 gives 3.5
        // rounded to 4 s, and 7 or more gives 63.5 rounded to 64 s.
        val waitTime = ((2.0.pow(exponent.toDouble()) - 1) / 2).roundToInt() * 1000
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            state = SocketState.RECONNECTING
            retryCount++
            open()
        }, waitTime.toLong())
    }

    fun removeEventListener(event: String) {
        eventListeners.remove(event)
    }

    fun send(msg: String) {
        socket?.send(msg)
    }

    fun setMessageListener(listener: MessageReceiver) {
        messageListener = listener
    }

    fun disconnect() {
        // Marks the close as deliberate so any later onFailure does not reconnect.
        manuallyClosed = true
        handler.removeCallbacksAndMessages(null)
        socket?.cancel()
        socket = null
        reset()
    }
}
